/*
 * Declares the Room database of groups, cached lessons and key-value preferences, built lazily on
 * the first getInstance call.
 */
package ru.elrorel.schedule.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ru.elrorel.schedule.data.db.entities.GroupEntity
import ru.elrorel.schedule.data.db.entities.LessonEntity
import ru.elrorel.schedule.data.db.entities.UserPreferenceEntity

@Database(
    entities = [GroupEntity::class, LessonEntity::class, UserPreferenceEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun groupDao(): GroupDao
    abstract fun scheduleDao(): ScheduleDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        // Одна база на процесс: приложение, виджет и воркер делят один экземпляр
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            // The second check under the lock means two threads racing past the first check build
            // only one database. applicationContext is used so the database holds no reference to
            // an activity.
            instance ?: Room.databaseBuilder(
                context.applicationContext, AppDatabase::class.java, "schedule.db"
            ).build().also { instance = it }
        }
    }
}
