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

    @Test
    fun showsTheStoredGroupsLessonsFromTheDatabase() {
        val dao = TestEnv.reset(TestEnv.DOWN_URL).scheduleDao()
        val today = LocalDate.now().toString()
        runBlocking {
            dao.setPreference(UserPreferenceEntity("pref_selected_group", "ИС1-11"))
            dao.insertLessons(listOf(
                LessonEntity(groupName = "ИС1-11", date = today, pairNumber = 2, time = "11:00-12:30",
                    subject = "Базы данных", teacher = "Лебедев М. Ю.", room = "118",
                    isReplaced = true, isCanceled = false, colorClass = "replaced")
            ))
        }
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Базы данных")
        compose.onNodeWithText("ИС1-11").assertExists()
        compose.onNodeWithText("Лебедев М. Ю. • Каб. 118").assertExists()
        compose.onNodeWithText("Замена").assertExists()
    }
}
