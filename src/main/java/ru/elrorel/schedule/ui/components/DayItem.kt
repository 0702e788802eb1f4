package ru.elrorel.schedule.ui.components

import java.time.LocalDate

// UI-модель элемента дня для стрипа
data class DayItem(
    val date: LocalDate,
    val dayOfWeekName: String,
    val dayOfMonth: Int,
    val isToday: Boolean,
    val isSelected: Boolean
)
