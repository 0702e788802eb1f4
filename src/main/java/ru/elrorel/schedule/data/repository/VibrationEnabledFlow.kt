/*
 * Turns a stream of stored preference strings into a vibration on/off stream, one Boolean per
 * source value.
 */
package ru.elrorel.schedule.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The flow is cold: every collect starts a fresh collection of source.
 */
class VibrationEnabledFlow(
    private val source: Flow<String?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A null value counts as enabled; any other stored string reads as false unless it equals
        // "true", ignoring case.
        source.collect { raw ->
            collector.emit(raw?.toBoolean() ?: true) // true = вибрация включена по умолчанию
        }
    }
}
