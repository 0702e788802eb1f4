package ru.elrorel.schedule.data.api.models

import kotlinx.serialization.Serializable

/**
 * Ответ со списком групп
 */
@Serializable
data class GroupsResponse(
    val groups: List<String> = emptyList()
)
