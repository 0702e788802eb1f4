/*
 * Builds a DayScheduleUi for a fixed date from each emitted lesson list and forwards it, copying
 * every lesson field into a LessonItem in the same order.
 */
package ru.elrorel.schedule.data.repository

import kotlinx.coroutines.flow.FlowCollector
import ru.elrorel.schedule.data.db.entities.LessonEntity
import ru.elrorel.schedule.domain.models.DayScheduleUi
import ru.elrorel.schedule.domain.models.LessonItem

class ScheduleForDateCollector(
    private val collector: FlowCollector<DayScheduleUi>,
    private val dateStr: String
) : FlowCollector<List<LessonEntity>> {
    override suspend fun emit(value: List<LessonEntity>) {
        // The weekend flag comes from the first lesson only, and an empty list counts as a working
        // day, so a weekend needs at least one stored row.
        val isWeekend = value.firstOrNull()?.isWeekend ?: false
        collector.emit(
            DayScheduleUi(
                date = dateStr,
                isWeekend = isWeekend,
                lessons = value.map { entity ->
                    LessonItem(
                        pairNumber = entity.pairNumber,
                        time = entity.time,
                        subject = entity.subject,
                        teacher = entity.teacher,
                        room = entity.room,
                        isReplaced = entity.isReplaced,
                        isCanceled = entity.isCanceled,
                        colorClass = entity.colorClass
                    )
                }
            )
        )
    }
}
