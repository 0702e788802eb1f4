/*
 * Holds fixed bell timetables and classifies a moment of the day against one day's lessons. The
 * BellScheduleItem lists carry preformatted text for display and are chosen by BellScheduleType;
 * the PairInterval lists carry LocalTime bounds and are the only data calculateCurrentState reads.
 * That method tests its cases in a fixed order, returning the first that matches: weekend or no
 * lessons, all canceled, before the first pair, after the last, inside a held pair, waiting for a
 * later held pair, and otherwise finished. Each result carries a state type, Russian
 * remaining-time text and, where set, a progress fraction.
 */
package ru.elrorel.schedule.domain

import java.time.Duration
import java.time.LocalTime
import ru.elrorel.schedule.domain.models.CurrentPairState
import ru.elrorel.schedule.domain.models.LessonItem
import ru.elrorel.schedule.domain.models.PairStateType

object TimeTableCalculator {

    /**
     * Each title is a display label, and each constant maps to exactly one list in
     * getBellsForType.
     */
    enum class BellScheduleType(val title: String) {
        WEEKDAY_BV("Корпуса Б, В (Обед 50 мин)"),
        WEEKDAY_AM("Корпуса А, М (Обед 40 мин)"),
        SATURDAY("Суббота")
    }

    /**
     * timeRange and breakText are ready-made strings that nothing here parses; isLunch marks the
     * row followed by the lunch break.
     */
    data class BellScheduleItem(
        val pairNumber: Int,
        val title: String,
        val timeRange: String,
        val breakText: String,
        val isLunch: Boolean = false
    )

    val BELLS_WEEKDAY_BV = listOf(
        BellScheduleItem(0, "0 пара", "08:00 — 09:10", "Перемена 10 мин"),
        BellScheduleItem(1, "1 пара", "09:20 — 10:50", "Перемена 10 мин"),
        BellScheduleItem(2, "2 пара", "11:00 — 12:30", "Обеденный перерыв 50 мин", isLunch = true),
        BellScheduleItem(3, "3 пара", "13:20 — 14:50", "Перемена 15 мин"),
        BellScheduleItem(4, "4 пара", "15:05 — 16:35", "Перемена 30 мин"),
        BellScheduleItem(5, "5 пара", "17:05 — 18:35", "Перемена 10 мин"),
        BellScheduleItem(6, "6 пара", "18:45 — 19:55", "Окончание занятий")
    )

    /**
     * Pair 2 is split into two rows that share pairNumber 2, so this list has eight rows and
     * pairNumber is not unique in it.
     */
    val BELLS_WEEKDAY_AM = listOf(
        BellScheduleItem(0, "0 пара", "08:00 — 09:10", "Перемена 10 мин"),
        BellScheduleItem(1, "1 пара", "09:20 — 10:50", "Перемена 10 мин"),
        BellScheduleItem(2, "2 пара (1 ч)", "11:00 — 11:45", "Обеденный перерыв 40 мин", isLunch = true),
        BellScheduleItem(2, "2 пара (2 ч)", "12:25 — 13:10", "Перемена 10 мин"),
        BellScheduleItem(3, "3 пара", "13:20 — 14:50", "Перемена 15 мин"),
        BellScheduleItem(4, "4 пара", "15:05 — 16:35", "Перемена 30 мин"),
        BellScheduleItem(5, "5 пара", "17:05 — 18:35", "Перемена 10 мин"),
        BellScheduleItem(6, "6 пара", "18:45 — 19:55", "Окончание занятий")
    )

    /**
     * Differs from the BV list only at pair 4's break and pair 5's times.
     */
    val BELLS_SATURDAY = listOf(
        BellScheduleItem(0, "0 пара", "08:00 — 09:10", "Перемена 10 мин"),
        BellScheduleItem(1, "1 пара", "09:20 — 10:50", "Перемена 10 мин"),
        BellScheduleItem(2, "2 пара", "11:00 — 12:30", "Обеденный перерыв 50 мин", isLunch = true),
        BellScheduleItem(3, "3 пара", "13:20 — 14:50", "Перемена 15 мин"),
        BellScheduleItem(4, "4 пара", "15:05 — 16:35", "Перемена 10 мин"),
        BellScheduleItem(5, "5 пара", "16:45 — 18:15", "Перемена 30 мин"),
        BellScheduleItem(6, "6 пара", "18:45 — 19:55", "Окончание занятий")
    )

    /**
     * The when is exhaustive over the enum, so a new constant will not compile until it gets a
     * branch here.
     */
    fun getBellsForType(type: BellScheduleType): List<BellScheduleItem> {
        return when (type) {
            BellScheduleType.WEEKDAY_BV -> BELLS_WEEKDAY_BV
            BellScheduleType.WEEKDAY_AM -> BELLS_WEEKDAY_AM
            BellScheduleType.SATURDAY -> BELLS_SATURDAY
        }
    }

    data class PairInterval(
        val pairNumber: Int,
        val start: LocalTime,
        val end: LocalTime
    )

    /**
     * Matches the times of BELLS_WEEKDAY_BV, with one interval per pair number, ordered by start
     * time, which the later firstOrNull searches rely on.
     */
    val WEEKDAY_PAIRS = listOf(
        PairInterval(0, LocalTime.of(8, 0), LocalTime.of(9, 10)),
        PairInterval(1, LocalTime.of(9, 20), LocalTime.of(10, 50)),
        PairInterval(2, LocalTime.of(11, 0), LocalTime.of(12, 30)),
        PairInterval(3, LocalTime.of(13, 20), LocalTime.of(14, 50)),
        PairInterval(4, LocalTime.of(15, 5), LocalTime.of(16, 35)),
        PairInterval(5, LocalTime.of(17, 5), LocalTime.of(18, 35)),
        PairInterval(6, LocalTime.of(18, 45), LocalTime.of(19, 55))
    )

    /**
     * Differs from the weekday list only in pair 5, 16:45 to 18:15.
     */
    val SATURDAY_PAIRS = listOf(
        PairInterval(0, LocalTime.of(8, 0), LocalTime.of(9, 10)),
        PairInterval(1, LocalTime.of(9, 20), LocalTime.of(10, 50)),
        PairInterval(2, LocalTime.of(11, 0), LocalTime.of(12, 30)),
        PairInterval(3, LocalTime.of(13, 20), LocalTime.of(14, 50)),
        PairInterval(4, LocalTime.of(15, 5), LocalTime.of(16, 35)),
        PairInterval(5, LocalTime.of(16, 45), LocalTime.of(18, 15)),
        PairInterval(6, LocalTime.of(18, 45), LocalTime.of(19, 55))
    )

    fun getPairIntervals(isSaturday: Boolean): List<PairInterval> =
        if (isSaturday) SATURDAY_PAIRS else WEEKDAY_PAIRS

    fun calculateCurrentState(
        lessons: List<LessonItem>,
        now: LocalTime = LocalTime.now(),
        isSaturday: Boolean = false,
        isWeekend: Boolean = false
    ): CurrentPairState {
        // An empty lesson list is reported as WEEKEND even on a weekday.
        if (isWeekend || lessons.isEmpty()) {
            return CurrentPairState(
                type = PairStateType.WEEKEND,
                timeRemainingText = "Выходной"
            )
        }

        // Canceled lessons are dropped before any timing, so a day where every lesson is canceled
        // ends with its own text.
        val activeLessons = lessons.filterNot { it.isCanceled }
        if (activeLessons.isEmpty()) {
            return CurrentPairState(
                type = PairStateType.DAY_ENDED,
                timeRemainingText = "Все пары отменены"
            )
        }

        val intervals = getPairIntervals(isSaturday)
        // If two lessons share a pair number, associateBy keeps the last one.
        val lessonsByPair = activeLessons.associateBy { it.pairNumber }
        val firstPair = activeLessons.minOf { it.pairNumber }
        val lastPair = activeLessons.maxOf { it.pairNumber }

        // A pair number missing from the intervals gives null, and the matching before or after
        // check is then skipped.
        val firstInterval = intervals.find { it.pairNumber == firstPair }
        val lastInterval = intervals.find { it.pairNumber == lastPair }

        if (firstInterval != null && now.isBefore(firstInterval.start)) {
            // toMinutes truncates, so at 07:58:30 before an 08:00 start the text shows 1 minute.
            val minutesUntilStart = Duration.between(now, firstInterval.start).toMinutes()
            return CurrentPairState(
                type = PairStateType.BEFORE_LESSONS,
                nextLesson = lessonsByPair[firstPair],
                timeRemainingText = "До начала: $minutesUntilStart мин",
                progressFraction = 0f
            )
        }

        // isAfter is strict, so at exactly the end time the loop below still treats the pair as
        // running, with 0 minutes left.
        if (lastInterval != null && now.isAfter(lastInterval.end)) {
            return CurrentPairState(
                type = PairStateType.DAY_ENDED,
                timeRemainingText = "Пары на сегодня окончены"
            )
        }

        // Only slots that hold a lesson count as a running pair; an empty slot between two pairs
        // falls through to the break below.
        for (interval in intervals) {
            // Both bounds are inclusive.
            if (lessonsByPair.containsKey(interval.pairNumber) &&
                !now.isBefore(interval.start) && !now.isAfter(interval.end)) {
                val currentLesson = lessonsByPair[interval.pairNumber]
                // For pair 1, 09:20 to 10:50 at 10:05, total is 90, elapsed is 45, remaining is 45
                // and progress is 0.5.
                val totalDuration = Duration.between(interval.start, interval.end).toMinutes()
                val elapsed = Duration.between(interval.start, now).toMinutes()
                val remaining = totalDuration - elapsed
                val progress = if (totalDuration > 0) {
                    (elapsed.toFloat() / totalDuration).coerceIn(0f, 1f)
                } else 0f

                // Takes the first lesson in list order with a higher pair number, which is the
                // nearest one only when the lessons are sorted by pair.
                val nextLesson = activeLessons.firstOrNull { 
                    it.pairNumber > interval.pairNumber 
                }

                return CurrentPairState(
                    type = PairStateType.IN_PAIR,
                    currentLesson = currentLesson,
                    nextLesson = nextLesson,
                    timeRemainingText = "Осталось: $remaining мин",
                    progressFraction = progress
                )
            }
        }

        // Intervals are sorted by start, so the first held slot after now is the nearest one.
        val nextPairInterval = intervals.firstOrNull { 
            it.start.isAfter(now) && lessonsByPair.containsKey(it.pairNumber) 
        }
        if (nextPairInterval != null) {
            // At 12:45 with pair 3 starting at 13:20, this gives 35 minutes.
            val minutesUntilNext = Duration.between(now, nextPairInterval.start).toMinutes()
            // A break always reports a fixed progress of 0.5 rather than a measured value.
            return CurrentPairState(
                type = PairStateType.BREAK,
                nextLesson = lessonsByPair[nextPairInterval.pairNumber],
                timeRemainingText = "Перемена: ещё $minutesUntilNext мин",
                progressFraction = 0.5f
            )
        }

        // Reached when no held slot is running or still ahead, for example when the last pair's
        // number has no interval.
        return CurrentPairState(
            type = PairStateType.DAY_ENDED,
            timeRemainingText = "Занятия окончены"
        )
    }
}
