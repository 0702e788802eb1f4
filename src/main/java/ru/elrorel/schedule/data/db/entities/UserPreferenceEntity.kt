package ru.elrorel.schedule.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

// Настройка пользователя: ключ и строковое значение
@Entity(tableName = "user_preferences")
data class UserPreferenceEntity(
    @PrimaryKey val key: String,
    val value: String
)
