/*
 * Gives every test one ScheduleApiStub server for the whole JVM and a fresh app state per test. A
 * test calls reset before it builds a repository, view model or activity, because these read the
 * base URL property and AppDatabase.getInstance. It then uses awaitUntil to wait for asynchronous
 * results.
 */
package ru.elrorel.schedule

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import ru.elrorel.schedule.data.api.RetrofitClient
import ru.elrorel.schedule.data.db.AppDatabase
import ru.elrorel.schedule.stubs.ScheduleApiStub
import ru.elrorel.schedule.stubs.Timetable
import org.robolectric.Shadows.shadowOf

/** The stubs server for the test JVM, and a fresh database and API setting for each test. */
object TestEnv {
    /**
     * Loaded once, and kept apart from stub.timetable so that reset can undo a test that replaced
     * the stub's timetable.
     */
    private val timetable = Timetable.load()
    val stub = ScheduleApiStub(timetable)
    val url = stub.start()

    /** Nothing listens there: every call fails to connect. */
    const val DOWN_URL = "http://127.0.0.1:1/"

    /**
     * Points the app at [url] with the stub's own timetable, and drops the last test's database and
     * background work (WorkManager outlives a test's application).
     */
    fun reset(url: String = this.url): AppDatabase {
        val context: Context = ApplicationProvider.getApplicationContext()
        // result.get() blocks until the cancel has been applied, so no job from the previous test
        // can run against the new database.
        WorkManager.getInstance(context).cancelAllWork().result.get()
        stub.timetable = timetable
        System.setProperty(RetrofitClient.BASE_URL_PROPERTY, url)
        // Clears AppDatabase's private static field instance by reflection, so getInstance below
        // builds a new instance instead of returning the previous test's one.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return AppDatabase.getInstance(context)
    }

    /** Runs the main looper until [done] holds (the app's coroutines finish their work off it). */
    fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Gives up after 10 000 ms by throwing IllegalStateException("timed out").
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
