/*
 * Room access to cached lessons keyed by group and date, plus the string preferences table.
 * Lessons are read either as a Flow that re-emits when the table changes or as one-shot suspend
 * reads. A day's cache is replaced by deleting its rows and then inserting the new ones.
 */
package ru.elrorel.schedule.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import ru.elrorel.schedule.data.db.entities.LessonEntity
import ru.elrorel.schedule.data.db.entities.UserPreferenceEntity

/**
 * Declared as an abstract class rather than an interface so that setXmlTheme can carry a body
 * beside the generated queries.
 */
@Dao
abstract class ScheduleDao {
    @Query("SELECT * FROM lessons WHERE groupName = :groupName AND date = :date ORDER BY pairNumber")
    abstract fun getLessonsForDate(groupName: String, date: String): Flow<List<LessonEntity>>

    @Query("SELECT * FROM lessons WHERE groupName = :groupName AND date = :date ORDER BY pairNumber")
    abstract suspend fun getLessonsForDateSync(groupName: String, date: String): List<LessonEntity>

    @Query("DELETE FROM lessons WHERE groupName = :groupName AND date = :date")
    abstract suspend fun deleteLessonsForDate(groupName: String, date: String)

    /**
     * No conflict strategy is needed because ids are generated: every call adds rows, and
     * duplicates stay unless the day was deleted first.
     */
    @Insert
    abstract suspend fun insertLessons(lessons: List<LessonEntity>)

    @Query("DELETE FROM lessons")
    abstract suspend fun clearAllLessons()

    /**
     * Emits null while the key has no row, and emits again after any write to the table.
     */
    @Query("SELECT value FROM user_preferences WHERE `key` = :key")
    abstract fun getPreferenceFlow(key: String): Flow<String?>

    @Query("SELECT value FROM user_preferences WHERE `key` = :key")
    abstract suspend fun getPreference(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun setPreference(preference: UserPreferenceEntity)

    /** Стиль виджета из студии рендеринга: "<style>-<layout>" */
    open suspend fun setXmlTheme(theme: String) =
        setPreference(UserPreferenceEntity(PREF_XML_THEME, theme))

    companion object {
        const val PREF_XML_THEME = "pref_xml_theme"
    }
}
