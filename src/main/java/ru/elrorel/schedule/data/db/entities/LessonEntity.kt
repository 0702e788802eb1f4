package ru.elrorel.schedule.data.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Кэшированная пара группы на дату. Выходной день хранится одной строкой-маркером с isWeekend.
 */
@Entity(tableName = "lessons", indices = [Index("groupName", "date")])
data class LessonEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val groupName: String,
    val date: String,
    val pairNumber: Int,
    val time: String,
    val subject: String,
    val teacher: String,
    val room: String,
    val isReplaced: Boolean,
    val isCanceled: Boolean,
    val colorClass: String,
    val isWeekend: Boolean = false,
    val isFavorite: Boolean = false
)
