/*
 * Tests ReplacementsSyncWorker by calling doWork directly through TestListenableWorkerBuilder. The
 * selected group and the notification switch are written straight into the preferences table. The
 * server's changes are set by replacing the shared stub's timetable, and notifications are read
 * from the NotificationManager shadow. Each test begins with TestEnv.reset, which also restores
 * the stub's timetable, so changes added here never reach later tests.
 */
package ru.elrorel.schedule.worker

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.elrorel.schedule.MainActivity
import ru.elrorel.schedule.TestEnv
import ru.elrorel.schedule.data.db.AppDatabase
import ru.elrorel.schedule.data.db.entities.UserPreferenceEntity
import ru.elrorel.schedule.stubs.Entry

@RunWith(RobolectricTestRunner::class)
class ReplacementsSyncWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val group = "АР1-11/АР1-12"
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Runs one check synchronously and returns the worker's Result, without WorkManager scheduling
     * or constraints.
     */
    private fun run(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<ReplacementsSyncWorker>(context).build().doWork() }

    private fun store(db: AppDatabase, key: String, value: String) =
        runBlocking { db.scheduleDao().setPreference(UserPreferenceEntity(key, value)) }

    @Test
    fun theAppsStartEnqueuesThePeriodicCheckOnce() {
        TestEnv.reset(TestEnv.DOWN_URL)
        // recreate() runs the activity's start a second time. The unique work name must still
        // leave exactly one entry.
        ActivityScenario.launch(MainActivity::class.java).recreate()
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(ReplacementsSyncWorker.WORK_NAME).get()
        assertEquals(1, work.size)
        assertEquals(NetworkType.CONNECTED, work.single().constraints.requiredNetworkType)
    }

    @Test
    fun moreChangesOnTheServerNotifyAndRewriteTheCache() {
        val db = TestEnv.reset()
        store(db, "pref_selected_group", group)
        val today = LocalDate.now()
        // a Sunday is a day off, so the change goes on a weekday of the two
        val date = if (today.dayOfWeek.value == 7) today.plusDays(1) else today
        // A change for pair 0 sorts ahead of every lesson, so it is the first cached row checked
        // below.
        TestEnv.stub.timetable = TestEnv.stub.timetable.copy(changes = listOf(
            Entry(pair = 0, subject = "Химия", teacher = "Новиков П. С.", room = "110", group = group, date = date.toString())
        ))
        assertEquals(ListenableWorker.Result.success(), run())
        val notification = notifications.single()
        assertEquals("Новые замены: $group", notification.extras.getString("android.title"))
        val cached = runBlocking { db.scheduleDao().getLessonsForDateSync(group, date.toString()) }
        assertEquals("Химия", cached.first().subject)
        assertTrue(cached.first().isReplaced)

        // the cache now holds as many changes as the server: no second notification
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(1, notifications.size)
    }

    @Test
    fun nothingWhenNotificationsAreOffOrNoGroupIsStored() {
        val db = TestEnv.reset()
        // There are changes for today and tomorrow. The first run has no group stored. The second
        // run has a group but notifications set to "false", so neither run may notify.
        TestEnv.stub.timetable = TestEnv.stub.timetable.copy(changes = (0..1).map {
            Entry(pair = 0, subject = "Химия", group = group, date = LocalDate.now().plusDays(it.toLong()).toString())
        })
        assertEquals(ListenableWorker.Result.success(), run())
        store(db, "pref_selected_group", group)
        store(db, "pref_notifications_enabled", "false")
        assertEquals(ListenableWorker.Result.success(), run())
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun retriesWhenTheServerCantBeReached() {
        store(TestEnv.reset(TestEnv.DOWN_URL), "pref_selected_group", group)
        // An unreachable server yields Result.retry(), not failure, so WorkManager will run the
        // check again.
        assertEquals(ListenableWorker.Result.retry(), run())
    }
}
