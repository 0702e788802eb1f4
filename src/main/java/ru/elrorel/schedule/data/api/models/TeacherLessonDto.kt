package ru.elrorel.schedule.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---- учительское расписание ----
@Serializable
data class TeacherLessonDto(
    @SerialName("pair_number") val pairNumber: Int = 0,
    val time: String = "",
    val subject: String = "",
    val group: String = "",
    val room: String = ""
)
