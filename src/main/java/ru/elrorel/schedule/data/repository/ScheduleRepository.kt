/*
 * Keeps a group's lessons and a few user settings in a Room database, and fetches teacher, room
 * and free-room data directly from the remote API. The refresh methods download on the IO
 * dispatcher and turn each DTO into a LessonEntity. They then replace that date's rows inside a
 * transaction, and the read methods return Flows over the DAO queries, so observers see the new
 * rows once they are written. Settings are string key/value rows stored under the companion keys,
 * and the favorite groups are one comma-joined string. Each method that wraps its work in
 * try/catch returns an exception as Result.failure instead of throwing it.
 */
package ru.elrorel.schedule.data.repository

import androidx.room.withTransaction
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import ru.elrorel.schedule.data.api.RetrofitClient
import ru.elrorel.schedule.data.api.models.FreeRoomsResponse
import ru.elrorel.schedule.data.api.models.RoomScheduleResponse
import ru.elrorel.schedule.data.api.models.TeacherScheduleResponse
import ru.elrorel.schedule.data.db.AppDatabase
import ru.elrorel.schedule.data.db.entities.GroupEntity
import ru.elrorel.schedule.data.db.entities.LessonEntity
import ru.elrorel.schedule.data.db.entities.UserPreferenceEntity
import ru.elrorel.schedule.domain.models.DayScheduleUi

/**
 * One instance wraps one AppDatabase, and the two DAOs are taken once at construction and shared
 * by every method below.
 */
class ScheduleRepository(private val db: AppDatabase) {

    /**
     * Every remote call in this class goes through this shared service; the DAOs handle all local
     * reads and writes.
     */
    private val api = RetrofitClient.apiService
    private val groupDao = db.groupDao()
    private val scheduleDao = db.scheduleDao()

    // ─── Группы ──────────────────────────────────────────────────────────────

    /** Все группы из локальной БД */
    fun getAllGroups(): Flow<List<String>> = GroupNamesFlow(groupDao.getAllGroups())

    /** Синхронизировать список групп с сервера */
    suspend fun refreshGroups(): Result<List<String>> = withContext(Dispatchers.IO) {
        // Only inserts are done here, so groups the server no longer lists stay cached, and an
        // empty response leaves the cached list exactly as it was.
        try {
            val response = api.getGroups()
            if (response.groups.isNotEmpty()) {
                groupDao.insertGroups(response.groups.map { GroupEntity(it) })
            }
            // The server's list is returned even when it is empty, so the caller sees what the
            // server sent rather than what is cached.
            Result.success(response.groups)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── Расписание ───────────────────────────────────────────────────────────

    /** Расписание на дату из локальной БД */
    fun getScheduleForDate(groupName: String, dateStr: String): Flow<DayScheduleUi> =
        ScheduleForDateFlow(scheduleDao.getLessonsForDate(groupName, dateStr), dateStr)

    /** Синхронизировать расписание на дату с сервером */
    suspend fun refreshSchedule(groupName: String, dateStr: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.getSchedule(groupName, dateStr)
                // A weekend is stored as one marker row with pairNumber 0, empty strings and
                // isWeekend true. A cached weekend therefore still has a row, unlike a date that
                // was never loaded.
                val entities = if (response.isWeekend) {
                    // Сохраняем запись-маркер выходного дня
                    listOf(
                        LessonEntity(
                            groupName = groupName,
                            date = dateStr,
                            pairNumber = 0,
                            time = "",
                            subject = "",
                            teacher = "",
                            room = "",
                            isReplaced = false,
                            isCanceled = false,
                            colorClass = "",
                            isWeekend = true
                        )
                    )
                } else {
                    // Lessons map one-to-one. An empty non-weekend list yields no entities, so
                    // after the transaction that date has no rows at all.
                    response.lessons.map { dto ->
                        LessonEntity(
                            groupName = groupName,
                            date = dateStr,
                            pairNumber = dto.pairNumber,
                            time = dto.time,
                            subject = dto.subject,
                            teacher = dto.teacher,
                            room = dto.room,
                            isReplaced = dto.isReplaced,
                            isCanceled = dto.isCanceled,
                            colorClass = dto.colorClass,
                            isWeekend = false
                        )
                    }
                }
                // Удаляем старые данные и вставляем новые. In one transaction, so loads of the same
                // date running at once (the day and the week's prefetch) can't double its rows.
                db.withTransaction {
                    // The delete runs even when entities is empty, so a response with no lessons
                    // clears whatever was cached for the date.
                    scheduleDao.deleteLessonsForDate(groupName, dateStr)
                    if (entities.isNotEmpty()) scheduleDao.insertLessons(entities)
                }
                // Success is returned only after the transaction commits. A failed request throws
                // before anything is deleted, and a failed write rolls back, so either way the old
                // rows stay.
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /** Предзагрузить расписание на неделю, начиная с понедельника */
    suspend fun prefetchWeekSchedule(groupName: String, mondayDate: LocalDate): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // The start date is not checked to be a Monday. Any date gives a six-day inclusive
                // range, since plusDays(5) reaches the sixth day; for a Monday that is Monday
                // through Saturday.
                val startStr = mondayDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                val saturdayDate = mondayDate.plusDays(5)
                val endStr = saturdayDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

                // The request completes before the transaction opens, so no transaction is held
                // open while waiting on the network.
                val response = api.getWeekScheduleRange(groupName, startStr, endStr)
                // Rows for all returned days gather in this one list; a day with three lessons
                // adds three rows and a weekend adds one marker.
                val entities = mutableListOf<LessonEntity>()

                db.withTransaction {
                    // Only the dates the server returns are cleared. A date inside the range that
                    // the response omits keeps its cached rows.
                    for (daySchedule in response.weekSchedule) {
                        val date = daySchedule.date
                        // Вне зависимости от isWeekend, очищаем старые данные для этой даты
                        scheduleDao.deleteLessonsForDate(groupName, date)

                        // Each returned date is cleared before its rows are collected, and all rows
                        // are inserted in one batch after the loop, all in one transaction: if a call
                        // fails partway, every date keeps its old rows.
                        if (daySchedule.isWeekend) {
                            entities.add(
                                LessonEntity(
                                    groupName = groupName,
                                    date = date,
                                    pairNumber = 0,
                                    time = "",
                                    subject = "",
                                    teacher = "",
                                    room = "",
                                    isReplaced = false,
                                    isCanceled = false,
                                    colorClass = "",
                                    isWeekend = true
                                )
                            )
                        } else {
                            daySchedule.lessons.forEach { dto ->
                                entities.add(
                                    LessonEntity(
                                        groupName = groupName,
                                        date = date,
                                        pairNumber = dto.pairNumber,
                                        time = dto.time,
                                        subject = dto.subject,
                                        teacher = dto.teacher,
                                        room = dto.room,
                                        isReplaced = dto.isReplaced,
                                        isCanceled = dto.isCanceled,
                                        colorClass = dto.colorClass,
                                        isWeekend = false
                                    )
                                )
                            }
                        }
                    }
                    // If every returned day has no lessons and none is a weekend, the dates are
                    // cleared and nothing is inserted.
                    if (entities.isNotEmpty()) {
                        scheduleDao.insertLessons(entities)
                    }
                }
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // ─── Настройки пользователя ───────────────────────────────────────────────

    fun getSelectedGroup(): Flow<String?> = scheduleDao.getPreferenceFlow(PREF_SELECTED_GROUP)

    /**
     * One-shot read for callers that need the value now rather than a Flow; it gives null when no
     * group has been saved.
     */
    suspend fun getSelectedGroupSync(): String? = withContext(Dispatchers.IO) {
        scheduleDao.getPreference(PREF_SELECTED_GROUP)
    }

    suspend fun setSelectedGroup(group: String): Unit = withContext(Dispatchers.IO) {
        scheduleDao.setPreference(UserPreferenceEntity(PREF_SELECTED_GROUP, group))
    }

    fun getFavoriteGroups(): Flow<List<String>> =
        FavoriteGroupsFlow(scheduleDao.getPreferenceFlow(PREF_FAVORITE_GROUPS))

    suspend fun toggleFavoriteGroup(group: String): Unit = withContext(Dispatchers.IO) {
        // A missing preference starts an empty list. Blank parts are dropped, so an empty stored
        // string does not become a blank favorite.
        val current = scheduleDao.getPreference(PREF_FAVORITE_GROUPS)?.split(",")
            ?.filter { it.isNotBlank() }?.toMutableList() ?: mutableListOf()
        // Toggling works as a flip: with "A,B" stored, toggling B saves "A", and toggling C saves
        // "A,B,C".
        if (current.contains(group)) current.remove(group) else current.add(group)
        scheduleDao.setPreference(
            UserPreferenceEntity(PREF_FAVORITE_GROUPS, current.joinToString(","))
        )
    }

    /**
     * The stored string is split and compared part by part, so with "AB" stored, the group "A" is
     * not a favorite.
     */
    suspend fun isFavoriteGroup(group: String): Boolean = withContext(Dispatchers.IO) {
        (scheduleDao.getPreference(PREF_FAVORITE_GROUPS) ?: "").split(",")
            .contains(group)
    }

    /**
     * A missing preference reads as enabled, as the replacements worker treats it. A stored value
     * enables the setting only when it is "true", ignoring case.
     */
    fun getNotificationsEnabled(): Flow<Boolean> =
        NotificationsEnabledFlow(scheduleDao.getPreferenceFlow(PREF_NOTIFICATIONS_ENABLED))

    /**
     * The value is stored as "true" or "false", which the notifications Flow reads back.
     */
    suspend fun setNotificationsEnabled(enabled: Boolean): Unit = withContext(Dispatchers.IO) {
        scheduleDao.setPreference(
            UserPreferenceEntity(PREF_NOTIFICATIONS_ENABLED, enabled.toString())
        )
    }

    fun getVibrationEnabled(): Flow<Boolean> =
        VibrationEnabledFlow(scheduleDao.getPreferenceFlow(PREF_VIBRATION_ENABLED))

    /**
     * Saved in the same "true"/"false" form as the notification setting, under its own key.
     */
    suspend fun setVibrationEnabled(enabled: Boolean): Unit = withContext(Dispatchers.IO) {
        scheduleDao.setPreference(
            UserPreferenceEntity(PREF_VIBRATION_ENABLED, enabled.toString())
        )
    }

    fun getThemeMode(): Flow<String> = ThemeModeFlow(scheduleDao.getPreferenceFlow(PREF_THEME_MODE))

    /**
     * The mode string is saved as given; this method does not check it against any fixed set of
     * values.
     */
    suspend fun setThemeMode(mode: String): Unit = withContext(Dispatchers.IO) {
        scheduleDao.setPreference(UserPreferenceEntity(PREF_THEME_MODE, mode))
    }

    // ─── Кэш ─────────────────────────────────────────────────────────────────

    /** Очистить всё расписание из локальной БД */
    suspend fun clearCache(): Unit = withContext(Dispatchers.IO) {
        // Only the lesson clear is called here. Groups and settings are not touched by this
        // method, and dates are reloaded only by later refresh calls.
        scheduleDao.clearAllLessons()
    }

    // ─── Преподаватели ─────────────────────────────────────────────────────────

    suspend fun searchTeachers(query: String? = null): Result<List<String>> = withContext(Dispatchers.IO) {
        // Teacher results are not cached locally. A null query is passed to the API unchanged, so
        // what it returns then depends on the server.
        try {
            val response = api.getTeachers(query)
            Result.success(response.teachers)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getTeacherSchedule(teacher: String, dateStr: String? = null): Result<TeacherScheduleResponse> =
        withContext(Dispatchers.IO) {
            try {
                // The response is returned whole and nothing is written to the database. A null
                // date is passed through as is.
                val response = api.getTeacherSchedule(teacher, dateStr)
                Result.success(response)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // ─── Аудитории ──────────────────────────────────────────────────────────────

    suspend fun searchRooms(query: String? = null): Result<List<String>> = withContext(Dispatchers.IO) {
        try {
            // Like the teacher search, room results skip the database, and a null query is
            // forwarded unchanged.
            val response = api.getRooms(query)
            Result.success(response.rooms)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getRoomSchedule(room: String, dateStr: String? = null): Result<RoomScheduleResponse> =
        withContext(Dispatchers.IO) {
            try {
                // The room schedule is fetched on every call and is never stored, so it needs the
                // network each time.
                val response = api.getRoomSchedule(room, dateStr)
                Result.success(response)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun getFreeRooms(dateStr: String? = null, pair: Int? = null): Result<FreeRoomsResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Both filters are optional and forwarded as given; nothing here checks that the
                // pair number falls in any range.
                val response = api.getFreeRooms(dateStr, pair)
                Result.success(response)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * These strings are the row keys in the preferences table, so renaming one makes previously
     * saved values unreachable under the new key.
     */
    companion object {
        private const val PREF_SELECTED_GROUP = "pref_selected_group"
        private const val PREF_NOTIFICATIONS_ENABLED = "pref_notifications_enabled"
        private const val PREF_VIBRATION_ENABLED = "pref_vibration_enabled"
        private const val PREF_THEME_MODE = "pref_theme_mode"
        private const val PREF_FAVORITE_GROUPS = "pref_favorite_groups"
    }
}
