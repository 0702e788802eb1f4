package ru.elrorel.schedule.data.api.models

import kotlinx.serialization.Serializable

// Расписание кабинета на дату
@Serializable
data class RoomScheduleResponse(
    val room: String = "",
    val date: String = "",
    val lessons: List<RoomLessonDto> = emptyList()
)
