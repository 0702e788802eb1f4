/*
 * Decodes a list of room names; a missing rooms field gives an empty list.
 */
package ru.elrorel.schedule.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class RoomsResponse(
    val rooms: List<String> = emptyList()
)
