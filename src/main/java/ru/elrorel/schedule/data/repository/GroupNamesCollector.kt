/*
 * Maps each emitted list of group entities to the list of their names, keeping order and
 * duplicates, and passes it downstream.
 */
package ru.elrorel.schedule.data.repository

import kotlinx.coroutines.flow.FlowCollector
import ru.elrorel.schedule.data.db.entities.GroupEntity

class GroupNamesCollector(
    private val collector: FlowCollector<List<String>>
) : FlowCollector<List<GroupEntity>> {
    override suspend fun emit(value: List<GroupEntity>) {
        collector.emit(value.map { it.name })
    }
}
