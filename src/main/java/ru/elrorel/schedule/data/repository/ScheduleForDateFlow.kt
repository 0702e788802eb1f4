/*
 * Turns a flow of lesson lists into day schedules tagged with dateStr, which is copied unchanged
 * and never compared with the lessons themselves.
 */
package ru.elrorel.schedule.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.elrorel.schedule.data.db.entities.LessonEntity
import ru.elrorel.schedule.domain.models.DayScheduleUi

class ScheduleForDateFlow(
    private val flow: Flow<List<LessonEntity>>,
    private val dateStr: String
) : Flow<DayScheduleUi> {
    override suspend fun collect(collector: FlowCollector<DayScheduleUi>) {
        flow.collect(ScheduleForDateCollector(collector, dateStr))
    }
}
