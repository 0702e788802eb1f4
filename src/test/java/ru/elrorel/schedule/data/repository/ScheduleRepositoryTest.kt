/*
 * Exercises ScheduleRepository against three servers: the shared ScheduleApiStub, a MockWebServer
 * with one failing day, and DOWN_URL, where nothing answers. Each test starts through
 * repository(), so the database and base URL are fresh. Calls run inside runBlocking. Results are
 * read back through the repository's flows with first(), or straight from the DAO's sync queries
 * to see exactly which rows a call stored. Expected values follow the stub's rules: Sunday is a
 * day off, and a dated change either replaces a pair or cancels it.
 */
package ru.elrorel.schedule.data.repository

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elrorel.schedule.TestEnv
import ru.elrorel.schedule.data.db.AppDatabase
import ru.elrorel.schedule.data.db.entities.GroupEntity
import ru.elrorel.schedule.data.db.entities.LessonEntity
import ru.elrorel.schedule.domain.TimeTableCalculator
import ru.elrorel.schedule.domain.models.PairStateType
import ru.elrorel.schedule.ui.screens.schedule.ScheduleViewModel

/** The jobs that cross the network, against the stubs server (stubs/timetable.json). */
@RunWith(RobolectricTestRunner::class)
class ScheduleRepositoryTest {
    private val group = "АР1-11/АР1-12"
    private val wednesday = "2026-12-16"

    /**
     * Resets to url and returns the new database together with a repository on it. Tests that need
     * calls to fail pass DOWN_URL or a MockWebServer URL.
     */
    private fun repository(url: String = TestEnv.url): Pair<AppDatabase, ScheduleRepository> {
        val db = TestEnv.reset(url)
        return db to ScheduleRepository(db)
    }

    @Test
    fun firstStartStoresTheDefaultGroupAndSyncsTheGroupList() {
        TestEnv.reset()
        val viewModel = ScheduleViewModel(ApplicationProvider.getApplicationContext())
        // The view model loads asynchronously, so the test polls until the stub's three groups and
        // a selection are both in the UI state. The expected selection is group, which also heads
        // the list.
        TestEnv.awaitUntil { viewModel.uiState.value.let { it.allGroups.size == 3 && it.selectedGroup != null } }
        assertEquals(listOf("АР1-11/АР1-12", "ИС1-11", "ПК2-21"), viewModel.uiState.value.allGroups)
        assertEquals(group, viewModel.uiState.value.selectedGroup)
        // The selection must also read back through the repository, not only sit in the UI state.
        assertEquals(group, runBlocking { viewModel.repository.getSelectedGroupSync() })
    }

    @Test
    fun aDaysLessonsAreStoredWithTheirChanges() = runBlocking {
        val (_, repository) = repository()
        assertTrue(repository.refreshSchedule(group, wednesday).isSuccess)
        val day = repository.getScheduleForDate(group, wednesday).first()
        assertFalse(day.isWeekend)
        // The four pairs include a replacement (pair 2) and a cancellation (pair 4) from that
        // day's changes.
        assertEquals(listOf(1, 2, 3, 4), day.lessons.map { it.pairNumber })
        val replaced = day.lessons[1]
        // The replacement's time comes from the bell time of pair 2, since the stub takes a
        // lesson's time from the bells by pair number.
        assertEquals(listOf("Математика", "204", "11:00-12:30"), listOf(replaced.subject, replaced.room, replaced.time))
        assertEquals(listOf(false, true, false, false), day.lessons.map { it.isReplaced })
        // A canceled pair is still returned, with isCanceled set, rather than dropped. It keeps
        // its original lesson.
        assertEquals(listOf(false, false, false, true), day.lessons.map { it.isCanceled })
    }

    @Test
    fun aDayOffIsStoredAsItsMarkerAndReadsBackAsADayOff() = runBlocking {
        val (db, repository) = repository()
        val sunday = "2026-12-20"
        assertTrue(repository.refreshSchedule(group, sunday).isSuccess)
        // A Sunday comes back with isWeekend and no lessons. It is stored as one marker row
        // carrying isWeekend.
        assertTrue(db.scheduleDao().getLessonsForDateSync(group, sunday).single().isWeekend)
        val day = repository.getScheduleForDate(group, sunday).first()
        assertTrue(day.isWeekend)
        // The stored flag is what turns the calculator's state into WEEKEND.
        val state = TimeTableCalculator.calculateCurrentState(day.lessons, isWeekend = day.isWeekend)
        assertEquals(PairStateType.WEEKEND, state.type)
        // a date never fetched has no rows and is no day off
        assertFalse(repository.getScheduleForDate(group, "2026-12-21").first().isWeekend)
    }

    @Test
    fun theWeekIsPrefetchedMondayToSaturday() = runBlocking {
        val (db, repository) = repository()
        val monday = LocalDate.parse("2026-12-14")
        // as the view model runs them: the week twice and the day at once, yet no date doubles
        val loads = listOf(
            async { repository.prefetchWeekSchedule(group, monday) },
            async { repository.refreshSchedule(group, wednesday) },
            async { repository.prefetchWeekSchedule(group, monday) }
        )
        // The two week loads and the day load overlap on the Wednesday. All three must succeed
        // without storing any lesson twice.
        assertTrue(loads.awaitAll().all { it.isSuccess })
        // Rows stored per day for the seven days from monday.
        suspend fun counts(name: String) =
            (0L..6L).map { db.scheduleDao().getLessonsForDateSync(name, monday.plusDays(it).toString()).size }
        // The Wednesday's 4 matches the four pairs of the previous test. Sunday's 0, and not a
        // marker row, shows that the week load stops at Saturday.
        assertEquals(listOf(3, 3, 4, 3, 3, 2, 0), counts(group))

        // prefetchWeek is called as a separate function, not through the repository. It must fill
        // the same Monday-to-Saturday span for another group.
        assertTrue(prefetchWeek(monday, repository, "ИС1-11").isSuccess)
        assertEquals(listOf(2, 2, 3, 2, 2, 1, 0), counts("ИС1-11"))
    }

    @Test
    fun oneFailedDayFailsTheWeek() = runBlocking {
        val server = MockWebServer()
        // Only the request for the Thursday of that week gets a 500. Every other day gets an empty
        // lesson list.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.contains("date=2026-12-17")) MockResponse().setResponseCode(500)
                else MockResponse().setBody("""{"lessons": []}""")
        }
        server.start()
        val (_, repository) = repository(server.url("/").toString())
        // One failed day turns the whole week's result into a failure, although the other five
        // days succeed.
        assertTrue(prefetchWeek(LocalDate.parse("2026-12-14"), repository, group).isFailure)
        server.shutdown()
    }

    @Test
    fun teacherLookUp() = runBlocking {
        val (_, repository) = repository()
        // With no query, every teacher named in the timetable is listed.
        assertEquals(9, repository.searchTeachers().getOrThrow().size)
        // A lowercase fragment matches, so matching ignores case and finds the fragment anywhere
        // in the name.
        assertEquals(listOf("Лебедев М. Ю."), repository.searchTeachers("лебед").getOrThrow())
        val schedule = repository.getTeacherSchedule("Лебедев М. Ю.", wednesday).getOrThrow()
        assertEquals(listOf("ИС1-11" to 2), schedule.lessons.map { it.group to it.pairNumber })
        assertEquals("Программирование", schedule.lessons.single().subject)
    }

    @Test
    fun roomLookUp() = runBlocking {
        val (_, repository) = repository()
        // Matching is by substring anywhere, so "120" matches "20" as well as the 20x rooms. The
        // list comes back sorted.
        assertEquals(listOf("120", "201", "202", "204"), repository.searchRooms("20").getOrThrow())
        val schedule = repository.getRoomSchedule("201", wednesday).getOrThrow()
        assertEquals(listOf("ИС1-11" to 1), schedule.lessons.map { it.group to it.pairNumber })
        // Room 201 is busy only in pair 1 that day, so it is free in pair 2. Room 204, which holds
        // the pair-2 replacement, is busy, and so are 118 and 120.
        val free = repository.getFreeRooms(wednesday, 2).getOrThrow()
        assertEquals(2, free.pairNumber)
        // totalFree must equal the length of the returned list.
        assertEquals(free.freeRooms.size, free.totalFree)
        assertTrue("201" in free.freeRooms)
        assertFalse(listOf("204", "118", "120").any { it in free.freeRooms })
    }

    @Test
    fun withTheServerDownEveryCallFailsAndTheCacheStays() = runBlocking {
        val (db, repository) = repository(TestEnv.DOWN_URL)
        // The cache is seeded straight through the DAOs, since no call can reach a server here.
        db.groupDao().insertGroups(listOf(GroupEntity(group)))
        db.scheduleDao().insertLessons(listOf(LessonEntity(groupName = group, date = wednesday,
            pairNumber = 1, time = "", subject = "Физика", teacher = "", room = "",
            isReplaced = false, isCanceled = false, colorClass = "default")))
        val results = listOf(
            repository.refreshGroups(),
            repository.refreshSchedule(group, wednesday),
            repository.prefetchWeekSchedule(group, LocalDate.parse("2026-12-14")),
            prefetchWeek(LocalDate.parse("2026-12-14"), repository, group),
            repository.searchTeachers(),
            repository.getTeacherSchedule("Лебедев М. Ю."),
            repository.searchRooms(),
            repository.getRoomSchedule("201"),
            repository.getFreeRooms(pair = 1)
        )
        // Every network call reports its failure through Result instead of throwing.
        assertTrue(results.all { it.isFailure })
        // The failed refreshes left the seeded group and lesson in place.
        assertEquals(listOf(group), repository.getAllGroups().first())
        assertEquals("Физика", repository.getScheduleForDate(group, wednesday).first().lessons.single().subject)
    }

    @Test
    fun settingsReadBackWithTheirDefaultsAndClearCacheKeepsAllButLessons() = runBlocking {
        val (db, repository) = repository()
        // Before anything is set, both switches read true, the theme reads "system" and no group
        // is selected.
        assertEquals(listOf(true, true), listOf(repository.getNotificationsEnabled().first(), repository.getVibrationEnabled().first()))
        assertEquals("system", repository.getThemeMode().first())
        assertEquals(null, repository.getSelectedGroupSync())

        repository.setNotificationsEnabled(false)
        repository.setVibrationEnabled(false)
        repository.setThemeMode("dark")
        repository.setSelectedGroup("ИС1-11")
        assertEquals(listOf(false, false), listOf(repository.getNotificationsEnabled().first(), repository.getVibrationEnabled().first()))
        assertEquals("dark", repository.getThemeMode().first())
        assertEquals("ИС1-11", repository.getSelectedGroupSync())

        // Groups and a day of lessons are fetched first, so that clearCache can be seen to remove
        // the lessons while keeping the groups and the theme.
        repository.refreshGroups()
        repository.refreshSchedule(group, wednesday)
        repository.clearCache()
        assertTrue(db.scheduleDao().getLessonsForDateSync(group, wednesday).isEmpty())
        assertEquals(3, repository.getAllGroups().first().size)
        assertEquals("dark", repository.getThemeMode().first())
    }
}
