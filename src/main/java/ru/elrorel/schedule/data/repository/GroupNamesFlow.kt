/*
 * Exposes a flow of group entity lists as name lists; every collect call collects the upstream
 * flow again through a new GroupNamesCollector.
 */
package ru.elrorel.schedule.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.elrorel.schedule.data.db.entities.GroupEntity

class GroupNamesFlow(
    private val flow: Flow<List<GroupEntity>>
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        flow.collect(GroupNamesCollector(collector))
    }
}
