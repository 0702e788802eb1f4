/*
 * Adapts a flow of stored strings into a flow of notification flags by passing each value through
 * a NotificationsEnabledCollector.
 */
package ru.elrorel.schedule.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotificationsEnabledFlow(
    private val flow: Flow<String?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(NotificationsEnabledCollector(collector))
    }
}
