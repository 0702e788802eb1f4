/*
 * Robolectric UI tests that drive MainActivity through Compose semantics. Offline tests seed the
 * Room database before launch, so the screen can only show stored rows. Online tests start against
 * the stubs server and read stored choices back through a ScheduleRepository. Every step waits for
 * a text or description to appear, because loading runs asynchronously.
 */
package ru.elrorel.schedule

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.IsoFields
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.elrorel.schedule.data.db.entities.LessonEntity
import ru.elrorel.schedule.data.db.entities.UserPreferenceEntity
import ru.elrorel.schedule.data.repository.ScheduleRepository
import ru.elrorel.schedule.domain.TimeTableCalculator
import ru.elrorel.schedule.domain.models.LessonItem
import ru.elrorel.schedule.domain.models.PairStateType
import ru.elrorel.schedule.stubs.Entry

/**
 * A fixed 400×860 dp screen keeps the rows under test laid out, since lazy lists create nodes only
 * for visible items.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Polls the semantics tree for up to 10 seconds until some node matches, and fails with a
     * timeout otherwise.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String) = waitFor(hasText(text))

    /** Starts the app offline on a database holding [group] and these lessons of today. */
    private fun launchOffline(group: String, vararg lessons: LessonEntity) {
        val dao = TestEnv.reset(TestEnv.DOWN_URL).scheduleDao()
        runBlocking {
            // Seeded before launch, so the first read of the selected group and its lessons
            // already sees these rows.
            dao.setPreference(UserPreferenceEntity("pref_selected_group", group))
            dao.insertLessons(lessons.toList())
        }
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * LocalDate.now().toString() gives the ISO yyyy-MM-dd form, the same one the API uses, so
     * these rows belong to today.
     */
    private fun today(pair: Int, subject: String, replaced: Boolean = false, weekend: Boolean = false) =
        LessonEntity(groupName = "ИС1-11", date = LocalDate.now().toString(), pairNumber = pair,
            time = "11:00-12:30", subject = subject, teacher = "Лебедев М. Ю.", room = "118",
            isReplaced = replaced, isCanceled = false, colorClass = "default", isWeekend = weekend)

    @Test
    fun showsTheStoredGroupsLessonsFromTheDatabase() {
        launchOffline("ИС1-11", today(2, "Базы данных", replaced = true))
        waitForText("Базы данных")
        // The group name in the top bar comes from the stored preference, not from a server.
        compose.onNodeWithText("ИС1-11").assertExists()
        compose.onNodeWithText("Лебедев М. Ю. • Каб. 118").assertExists()
        compose.onNodeWithText("Замена").assertExists()
    }

    @Test
    fun aStoredDayOffShowsAsADayOff() {
        // A pair-0 row flagged as weekend stands for a day off. Both the list text and the status
        // card title must show.
        launchOffline("ИС1-11", today(0, "", weekend = true))
        waitForText("Выходной день")
        compose.onNodeWithText("Выходной").assertExists()
    }

    /**
     * This is the Monday of the current ISO week: on a Sunday it moves back six days, and on a
     * Monday it stays put.
     */
    private val monday = LocalDate.now().with(DayOfWeek.MONDAY)

    /** Starts the app against the stubs server; it shows `АР1-11/АР1-12`, the default group. */
    private fun launchOnline(): ScheduleRepository {
        // Built on the freshly reset database, so it reads back what the UI stores.
        val repository = ScheduleRepository(TestEnv.reset())
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("АР1-11/АР1-12")
        return repository
    }

    @Test
    fun pickingADayLoadsItsLessonsAndParity() {
        launchOnline()
        compose.onNodeWithText("СБ").performClick()
        waitForText("Обществознание")
        // СБ is Monday plus five days, and that day's ISO week number decides parity. For example,
        // week 14 expects "Чётная неделя" and week 15 the odd label.
        val even = monday.plusDays(5).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) % 2 == 0
        compose.onNodeWithText(if (even) "Чётная неделя" else "Нечётная неделя").assertExists()
    }

    @Test
    fun pickingAnotherGroupStoresItAndShowsItsLessons() {
        val repository = launchOnline()
        compose.onNodeWithText("ПН").performClick()
        waitForText("Русский язык")
        compose.onNodeWithContentDescription("Выбрать группу").performClick()
        // Tapping ИС1-11 must both switch the lessons and save the choice.
        compose.onNodeWithText("ИС1-11").performClick()
        waitForText("Информатика")
        compose.onNodeWithText("Русский язык").assertDoesNotExist()
        assertEquals("ИС1-11", runBlocking { repository.getSelectedGroup().first() })
    }

    @Test
    fun aStarMarksAFavouriteListedFirstAndASecondTapUnmarksIt() {
        val repository = launchOnline()
        compose.onNodeWithContentDescription("Выбрать группу").performClick()
        compose.onNodeWithContentDescription("В избранное ПК2-21").performClick()
        waitFor(hasContentDescription("Убрать из избранного ПК2-21"))
        assertTrue(runBlocking { repository.isFavoriteGroup("ПК2-21") })
        // Compares y positions in the root: the favourite must be laid out above a group that is
        // not a favourite.
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("ПК2-21") < top("ИС1-11"))

        compose.onNodeWithContentDescription("Убрать из избранного ПК2-21").performClick()
        waitFor(hasContentDescription("В избранное ПК2-21"))
        // After the second tap, no favourite remains.
        assertEquals(emptyList<String>(), runBlocking { repository.getFavoriteGroups().first() })
    }

    @Test
    fun refreshReadsTheShownDayAgainFromTheServer() {
        launchOnline()
        compose.onNodeWithText("ПН").performClick()
        waitForText("Русский язык")
        Thread.sleep(500) // the week's prefetch, started with the day, writes the old answer
        compose.waitForIdle()
        // The stub's changes are replaced only after the prefetch has written, so the new subject
        // can reach the screen only through refresh.
        TestEnv.stub.timetable = TestEnv.stub.timetable.copy(changes = listOf(
            Entry(pair = 2, subject = "Химия", teacher = "Новиков П. С.", room = "110",
                group = "АР1-11/АР1-12", date = monday.toString())
        ))
        compose.onNodeWithContentDescription("Обновить").performClick()
        waitForText("Химия")
        compose.onNodeWithText("Русский язык").assertDoesNotExist()
    }

    @Test
    fun liveStatusFollowsTheDaysLessonsAndTheClock() {
        // Seven lessons, pairs 0 to 6, all sharing one time range.
        val lessons = (0..6).map { today(it, "Пара $it") }
        launchOffline("ИС1-11", *lessons.toTypedArray())
        waitForText("Пара 0")
        // The expected state comes from the same calculator and the current clock, so the
        // assertion follows whatever time the test runs at.
        val state = TimeTableCalculator.calculateCurrentState(
            lessons.map { LessonItem(it.pairNumber, it.time, it.subject, it.teacher, it.room) },
            now = LocalTime.now(),
            isSaturday = LocalDate.now().dayOfWeek == DayOfWeek.SATURDAY
        )
        val title = mapOf(
            PairStateType.BEFORE_LESSONS to "До начала пар", PairStateType.IN_PAIR to "Идёт пара",
            PairStateType.BREAK to "Перемена", PairStateType.DAY_ENDED to "Пары окончены"
        )
        compose.onNodeWithText(title.getValue(state.type)).assertExists()
        // The current and next lesson lines are checked only when the calculator reports those
        // lessons.
        state.currentLesson?.let { compose.onNodeWithText("Сейчас: ${it.subject}").assertExists() }
        state.nextLesson?.let { compose.onNodeWithText("Далее: ${it.subject} (${it.time})").assertExists() }
    }

    @Test
    fun theBellsSheetSwitchesBetweenItsThreeLists() {
        launchOffline("ИС1-11")
        compose.onNodeWithContentDescription("Звонки").performClick()
        waitForText("Расписание звонков")
        compose.onNodeWithText("Обеденный перерыв 50 мин").assertExists()
        // Each label switches the sheet to another list, and the wait gives the new list time to
        // compose.
        compose.onNodeWithText("Преподаватели").performClick()
        waitForText("2 пара (1 ч)")
        compose.onNodeWithText("Суббота").performClick()
        waitForText("16:45 — 18:15")
    }
}
