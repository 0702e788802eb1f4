/*
 * Forwards an enabled flag per stored string: null means true, and only "true", ignoring case,
 * parses as true.
 */
package ru.elrorel.schedule.data.repository

import kotlinx.coroutines.flow.FlowCollector

class NotificationsEnabledCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(value?.toBoolean() ?: true)
    }
}
