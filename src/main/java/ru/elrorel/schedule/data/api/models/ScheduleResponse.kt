/*
 * Deserializes a dated lesson schedule; the JSON key is_weekend maps to isWeekend, and absent
 * fields fall back to empty, false or null.
 */
package ru.elrorel.schedule.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleResponse(
    val date: String = "",
    @SerialName("is_weekend")
    val isWeekend: Boolean = false,
    val lessons: List<LessonDto> = emptyList(),
    val error: String? = null
)
