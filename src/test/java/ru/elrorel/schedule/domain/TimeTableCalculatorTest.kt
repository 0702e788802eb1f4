/*
 * Checks TimeTableCalculator.calculateCurrentState at fixed clock times, through at(), which
 * supplies now and the Saturday flag. The default day holds pairs 1, 2 and 4, so pair 3 is a gap.
 * One list therefore covers the time before lessons, during a pair, a short break, a gap the
 * length of a whole pair, and the end of the day.
 */
package ru.elrorel.schedule.domain

import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.elrorel.schedule.domain.models.LessonItem
import ru.elrorel.schedule.domain.models.PairStateType

class TimeTableCalculatorTest {
    /**
     * The lesson time is left empty. The expected times below therefore come from the calculator's
     * own bell times by pair number, not from the lessons.
     */
    private fun lesson(pair: Int, canceled: Boolean = false) =
        LessonItem(pair, "", "Предмет $pair", "", "", isCanceled = canceled)

    private val day = listOf(lesson(1), lesson(2), lesson(4))

    private fun at(time: String, lessons: List<LessonItem> = day, saturday: Boolean = false) =
        TimeTableCalculator.calculateCurrentState(lessons, now = LocalTime.parse(time), isSaturday = saturday)

    @Test
    fun beforeLessonsCountsDownToTheFirstHeldPair() {
        val before = at("08:30")
        assertEquals(PairStateType.BEFORE_LESSONS, before.type)
        // 50 minutes from 08:30 puts pair 1 at 09:20.
        assertEquals("До начала: 50 мин", before.timeRemainingText)
        assertEquals(1, before.nextLesson?.pairNumber)

        val firstCanceled = at("08:30", listOf(lesson(1, canceled = true), lesson(2)))
        // A canceled first pair is skipped, so the countdown runs to pair 2 at 11:00, 150 minutes
        // away.
        assertEquals("До начала: 150 мин", firstCanceled.timeRemainingText)
        assertEquals(2, firstCanceled.nextLesson?.pairNumber)
    }

    @Test
    fun inPairShowsTimeLeftProgressAndNextLesson() {
        // This is 25.5 minutes into pair 1, which runs from 09:20 to 10:50. The expected values
        // count 25 whole minutes elapsed, giving progress 25/90, and 65 minutes left.
        val state = at("09:45:30")
        assertEquals(PairStateType.IN_PAIR, state.type)
        assertEquals("Осталось: 65 мин", state.timeRemainingText)
        assertEquals(25f / 90, state.progressFraction, 0.001f)
        assertEquals(1, state.currentLesson?.pairNumber)
        assertEquals(2, state.nextLesson?.pairNumber)
    }

    @Test
    fun breakWaitsForTheNextPairThatHasALesson() {
        // Pair 1 ends at 10:50 and pair 2 starts at 11:00, so 10:55 is a break with 5 minutes
        // left.
        val state = at("10:55")
        assertEquals(PairStateType.BREAK, state.type)
        assertEquals("Перемена: ещё 5 мин", state.timeRemainingText)
        assertEquals(2, state.nextLesson?.pairNumber)

        // 13:20–14:50 is pair 3, which the group doesn't have: a break until pair 4 at 15:05
        val window = at("14:00")
        assertEquals(PairStateType.BREAK, window.type)
        assertEquals("Перемена: ещё 65 мин", window.timeRemainingText)
        assertEquals(4, window.nextLesson?.pairNumber)

        // Saturday's pair 5 starts at 16:45, a weekday's at 17:05
        val late = listOf(lesson(4), lesson(5))
        assertEquals(PairStateType.IN_PAIR, at("17:00", late, saturday = true).type)
        assertEquals(PairStateType.BREAK, at("17:00", late).type)
    }

    @Test
    fun dayEndedAfterTheLastPairOrWhenAllAreCanceled() {
        // Pair 4 runs from 15:05 to 16:35, so 16:40 is after the last pair.
        val ended = at("16:40")
        assertEquals(PairStateType.DAY_ENDED, ended.type)
        assertEquals("Пары на сегодня окончены", ended.timeRemainingText)

        // 10:00 falls inside pair 1's time, but with every pair canceled the day counts as ended,
        // with its own text.
        val canceled = at("10:00", listOf(lesson(1, canceled = true), lesson(2, canceled = true)))
        assertEquals(PairStateType.DAY_ENDED, canceled.type)
        assertEquals("Все пары отменены", canceled.timeRemainingText)
    }

    @Test
    fun dayOffWhenMarkedOrWithoutLessons() {
        // The isWeekend flag wins even over a non-empty list of lessons.
        val marked = TimeTableCalculator.calculateCurrentState(day, LocalTime.NOON, isWeekend = true)
        assertEquals(PairStateType.WEEKEND, marked.type)
        assertEquals("Выходной", marked.timeRemainingText)
        assertEquals(PairStateType.WEEKEND, at("10:00", emptyList()).type)
    }
}
