package ru.elrorel.schedule.data.api.models

import kotlinx.serialization.Serializable

/**
 * Ответ со списком преподавателей
 */
@Serializable
data class TeachersResponse(
    val teachers: List<String> = emptyList()
)
