package ru.elrorel.schedule.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ со списком свободных аудиторий на пару
 */
@Serializable
data class FreeRoomsResponse(
    val date: String = "",
    @SerialName("pair_number") val pairNumber: Int = 1,
    @SerialName("total_free") val totalFree: Int = 0,
    @SerialName("free_rooms") val freeRooms: List<String> = emptyList()
)
