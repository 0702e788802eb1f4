package ru.elrorel.schedule.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

// Группа из списка сервера; имя уникально
@Entity(tableName = "study_groups")
data class GroupEntity(
    @PrimaryKey val name: String
)
