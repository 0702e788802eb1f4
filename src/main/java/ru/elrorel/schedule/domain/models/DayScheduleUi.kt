/*
 * Holds one day's date string, weekend flag and lesson list.
 */
package ru.elrorel.schedule.domain.models

data class DayScheduleUi(
    val date: String,
    val isWeekend: Boolean,
    val lessons: List<LessonItem>
)
