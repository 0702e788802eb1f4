package ru.elrorel.schedule

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elrorel.schedule.data.db.entities.LessonEntity
import ru.elrorel.schedule.data.db.entities.UserPreferenceEntity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Starts the app offline on a database holding [group] and these lessons of today. */
    private fun launchOffline(group: String, vararg lessons: LessonEntity) {
        val dao = TestEnv.reset(TestEnv.DOWN_URL).scheduleDao()
        runBlocking {
            dao.setPreference(UserPreferenceEntity("pref_selected_group", group))
            dao.insertLessons(lessons.toList())
        }
        ActivityScenario.launch(MainActivity::class.java)
    }

    private fun today(pair: Int, subject: String, replaced: Boolean = false, weekend: Boolean = false) =
        LessonEntity(groupName = "ИС1-11", date = LocalDate.now().toString(), pairNumber = pair,
            time = "11:00-12:30", subject = subject, teacher = "Лебедев М. Ю.", room = "118",
            isReplaced = replaced, isCanceled = false, colorClass = "default", isWeekend = weekend)

    @Test
    fun showsTheStoredGroupsLessonsFromTheDatabase() {
        launchOffline("ИС1-11", today(2, "Базы данных", replaced = true))
        waitForText("Базы данных")
        compose.onNodeWithText("ИС1-11").assertExists()
        compose.onNodeWithText("Лебедев М. Ю. • Каб. 118").assertExists()
        compose.onNodeWithText("Замена").assertExists()
    }

    @Test
    fun aStoredDayOffShowsAsADayOff() {
        launchOffline("ИС1-11", today(0, "", weekend = true))
        waitForText("Выходной день")
        compose.onNodeWithText("Выходной").assertExists()
    }
}
