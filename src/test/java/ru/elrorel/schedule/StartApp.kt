/*
 * Runs the app end to end and prints rather than asserts. It waits until the schedule area reaches
 * a final state, lists every text node in order, then tries to save an image of the window.
 */
package ru.elrorel.schedule

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as a user runs it, in its host Robolectric; not a test, so surefire runs it only
 * by name (README: `mvn -B test -Dtest=StartApp`). It starts the stubs server, points the app's API
 * setting at it, launches MainActivity on a fresh database, lets it load, prints what the screen
 * shows and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * An empty substring matches every node that has text. The unmerged tree reports each Text
     * separately, and flatMap unpacks the list of strings each node holds.
     */
    private fun texts() = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
        .map { it.text }

    @Test
    fun start() {
        println("Schedule API stub: ${TestEnv.url}")
        TestEnv.reset()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(20_000) {
            // Any of three final states ends the wait: a lesson card label containing "пара •",
            // the day-off text, or the no-pairs text.
            texts().any { "пара •" in it || it == "Выходной день" || it == "Пар нет" }
        }
        println("---- screen ----")
        texts().forEach(::println)
        println("----------------")
        try {
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap is sized from the decor view; a zero width or height makes
                // createBitmap throw, which lands in the catch below.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start-screen.png").outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
            println("Screenshot: target/start-screen.png")
        } catch (e: Throwable) {
            println("No screenshot: Robolectric's native graphics don't run here ($e)")
        }
    }
}
