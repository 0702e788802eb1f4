/*
 * Describes one numbered pair; replaced and canceled default false, colorClass defaults to
 * "default".
 */
package ru.elrorel.schedule.domain.models

data class LessonItem(
    val pairNumber: Int,
    val time: String,
    val subject: String,
    val teacher: String,
    val room: String,
    val isReplaced: Boolean = false,
    val isCanceled: Boolean = false,
    val colorClass: String = "default"
)
