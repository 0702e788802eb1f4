/*
 * Runs the app's home-screen widgets under Robolectric. It checks that three providers are
 * registered in the manifest, what the Glance widget renders and where its click leads, and that
 * the Widgets screen pins widgets. widget() composes ScheduleGlanceWidget to RemoteViews and
 * applies them into a FrameLayout, and views and texts then walk that view tree. The UI tests
 * launch MainActivity with the API at DOWN_URL, drive the Compose screens through the empty
 * compose rule, and read the results from the AppWidgetManager shadow, toasts and stored
 * preferences.
 */
package ru.elrorel.schedule.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.elrorel.schedule.MainActivity
import ru.elrorel.schedule.R
import ru.elrorel.schedule.TestEnv
import ru.elrorel.schedule.data.db.entities.LessonEntity
import ru.elrorel.schedule.data.db.entities.UserPreferenceEntity
import ru.elrorel.schedule.domain.TimeTableCalculator
import ru.elrorel.schedule.domain.models.LessonItem
import ru.elrorel.schedule.widget.glance.ScheduleGlanceWidget

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class WidgetsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val widgets = AppWidgetManager.getInstance(context)

    /**
     * Counts the widget ids bound to that provider, which grows by one for each successful pin in
     * the shadow.
     */
    private fun pinned(provider: Class<*>) = widgets.getAppWidgetIds(ComponentName(context, provider)).size

    /**
     * Returns the view and all of its descendants, depth first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Renders the widget as Glance does, to RemoteViews applied to a view. */
    @OptIn(ExperimentalGlanceApi::class)
    private fun widget(): View = runBlocking {
        ScheduleGlanceWidget().compose(context).apply(context, FrameLayout(context))
    }

    private fun texts(view: View) = views(view).mapNotNull { (it as? TextView)?.text?.toString() }

    @Test
    fun theThreeProvidersAreAppWidgetsWithTheirOwnInfo() {
        val receivers = context.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName),
            PackageManager.GET_META_DATA
        ).map { it.activityInfo }
        assertEquals(
            listOf(ScheduleWidgetProvider::class.java, ScheduleWidgetProviderLarge::class.java, NightViewWidgetProvider::class.java)
                .map { it.name }.toSet(),
            receivers.map { it.name }.toSet()
        )
        // Each receiver must point its appwidget-provider metadata at a different resource, so
        // that no two share one info file.
        assertEquals(3, receivers.map { it.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) }.toSet().size)
    }

    @Test
    fun theWidgetShowsTheGroupAndTheCurrentPairStateAndOpensTheApp() {
        val dao = TestEnv.reset().scheduleDao()
        // Right after reset no group is stored, so the widget shows its empty-state texts.
        assertTrue(texts(widget()).containsAll(listOf("Группа не выбрана", "🎉 Пар нет")))

        val today = LocalDate.now().toString()
        // Seven replaced lessons dated today, for pairs 0 to 6. The expected state is not fixed:
        // it is recomputed below at the current clock.
        val lessons = (0..6).map {
            LessonEntity(groupName = "ИС1-11", date = today, pairNumber = it, time = "", subject = "Пара $it",
                teacher = "", room = "", isReplaced = true, isCanceled = false, colorClass = "replaced")
        }
        runBlocking {
            dao.setPreference(UserPreferenceEntity("pref_selected_group", "ИС1-11"))
            dao.insertLessons(lessons)
        }
        val view = widget()
        // The same lessons and clock go through the calculator. dayOfWeek.value 6 is Saturday in
        // java.time, which selects the Saturday bells.
        val state = TimeTableCalculator.calculateCurrentState(
            lessons.map { LessonItem(it.pairNumber, it.time, it.subject, it.teacher, it.room, it.isReplaced) },
            LocalTime.now(), LocalDate.now().dayOfWeek.value == 6
        )
        val shown = texts(view)
        assertTrue(shown.containsAll(listOf("ИС1-11", state.timeRemainingText)))
        (state.currentLesson ?: state.nextLesson)?.let { assertTrue(it.subject in shown) }
        // The replacement badge is expected only while a pair is in progress.
        state.currentLesson?.let { assertTrue("🔄 Замена" in shown) }

        // The first view in the tree that has a click listener is taken as the widget's click
        // target. Clicking it must start MainActivity, which the test reads from the shadow
        // application's queue of started activities.
        views(view).first { it.hasOnClickListeners() }.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context as android.app.Application).nextStartedActivity.component?.className)
    }

    @Test
    fun eachCardPinsItsOwnProvider() {
        TestEnv.reset(TestEnv.DOWN_URL)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Виджеты").performClick()
        // Waits up to 5 s for the three widget cards, each with its own "Рабочий стол" button.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Рабочий стол").fetchSemanticsNodes().size == 3 }
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        val providers = listOf(ScheduleWidgetProvider::class.java, ScheduleWidgetProviderLarge::class.java, NightViewWidgetProvider::class.java)
        // The cards follow the order of providers. Each click pins one widget of its own provider
        // and shows the success toast.
        providers.forEachIndexed { card, provider ->
            compose.onAllNodesWithText("Рабочий стол")[card].performClick()
            assertEquals(1, pinned(provider))
            assertEquals(context.getString(R.string.widget_pin_success), ShadowToast.getTextOfLatestToast())
        }
        // Once pinning is unsupported, a click only shows the not-supported toast, so the first
        // provider's count stays at 1.
        shadowOf(widgets).setRequestPinAppWidgetSupported(false)
        compose.onAllNodesWithText("Рабочий стол")[0].performClick()
        assertEquals(context.getString(R.string.widget_pin_not_supported), ShadowToast.getTextOfLatestToast())
        assertEquals(1, pinned(ScheduleWidgetProvider::class.java))
    }

    @Test
    fun aChosenStyleIsStoredAndAddingTheRenderPinsNightView() {
        val dao = TestEnv.reset(TestEnv.DOWN_URL).scheduleDao()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Виджеты").performClick()
        compose.onNodeWithText("Студия рендеринга (Конструктор)").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("RPG Quest Log"))
        compose.onNodeWithText("RPG Quest Log").performClick()
        // The chosen style is written to the pref_xml_theme preference asynchronously, so the test
        // polls the DAO for up to 5 s.
        compose.waitUntil(5_000) { runBlocking { dao.getPreference("pref_xml_theme") } == "cyberpunk-rpg-quest" }

        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Добавить рендер"))
        compose.onNodeWithText("Действия для стиля \"RPG Quest Log\"").assertExists()
        compose.onNodeWithText("Добавить рендер").performClick()
        // Adding the render pins a NightViewWidgetProvider widget.
        assertEquals(1, pinned(NightViewWidgetProvider::class.java))
    }
}
