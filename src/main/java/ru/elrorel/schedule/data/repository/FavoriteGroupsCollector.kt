/*
 * Converts each incoming string into a group-name list and emits it downstream, one list per
 * value.
 */
package ru.elrorel.schedule.data.repository

import kotlinx.coroutines.flow.FlowCollector

class FavoriteGroupsCollector(
    private val collector: FlowCollector<List<String>>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // The preference holds group names separated by commas
        val list = when {
            value.isNullOrBlank() -> emptyList()
            else -> value.split(",").filter { it.isNotBlank() }
        }
        collector.emit(list)
    }
}
