/*
 * Five states that CurrentPairState.type can take during a day.
 */
package ru.elrorel.schedule.domain.models

enum class PairStateType {
    BEFORE_LESSONS,
    IN_PAIR,
    BREAK,
    DAY_ENDED,
    WEEKEND
}
