/*
 * Adapts a flow of stored strings into a flow of group-name lists by routing every upstream value
 * through a FavoriteGroupsCollector.
 */
package ru.elrorel.schedule.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FavoriteGroupsFlow(
    private val flow: Flow<String?>
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        flow.collect(FavoriteGroupsCollector(collector))
    }
}
