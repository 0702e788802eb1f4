/*
 * Pairs a state type with optional current and next lessons, remaining-time text and progress,
 * defaulting to empty values.
 */
package ru.elrorel.schedule.domain.models

data class CurrentPairState(
    val type: PairStateType,
    val currentLesson: LessonItem? = null,
    val nextLesson: LessonItem? = null,
    val timeRemainingText: String = "",
    val progressFraction: Float = 0f
)
