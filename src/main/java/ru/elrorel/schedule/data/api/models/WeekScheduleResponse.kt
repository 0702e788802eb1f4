package ru.elrorel.schedule.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ с расписанием группы на диапазон дат, по дню на элемент
 */
@Serializable
data class WeekScheduleResponse(
    @SerialName("week_schedule") val weekSchedule: List<ScheduleResponse> = emptyList()
)
