/*
 * Holds a teacher's name, date and lesson list as one decoded schedule.
 */
package ru.elrorel.schedule.data.api.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as empty values.
 */
@Serializable
data class TeacherScheduleResponse(
    val teacher: String = "",
    val date: String = "",
    val lessons: List<TeacherLessonDto> = emptyList()
)
