/*
 * Holds one lesson record decoded with kotlinx.serialization, mapping snake_case keys onto
 * camelCase properties.
 */
package ru.elrorel.schedule.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a key missing from the input decodes to that default instead of
 * failing.
 */
@Serializable
data class LessonDto(
    @SerialName("pair_number") val pairNumber: Int = 0,
    val time: String = "",
    val subject: String = "",
    val teacher: String = "",
    val room: String = "",
    @SerialName("is_replaced") val isReplaced: Boolean = false,
    @SerialName("is_canceled") val isCanceled: Boolean = false,
    @SerialName("color_class") val colorClass: String = "default"
)
