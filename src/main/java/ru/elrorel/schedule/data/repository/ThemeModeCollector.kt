/*
 * Forwards each stored theme mode, replacing a missing value with "system"; empty strings pass
 * through unchanged.
 */
package ru.elrorel.schedule.data.repository

import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(value ?: "system")
    }
}
