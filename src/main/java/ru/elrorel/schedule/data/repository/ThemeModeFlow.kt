/*
 * Adapts a flow of nullable theme strings into a non-null theme flow by routing each value through
 * a ThemeModeCollector.
 */
package ru.elrorel.schedule.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(
    private val flow: Flow<String?>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ThemeModeCollector(collector))
    }
}
