/*
 * Holds the whole schedule screen state as one immutable value: the chosen group and group lists,
 * the selected date with week parity, the day's schedule with the current pair state, and loading,
 * refresh and error flags. By default the schedule is empty and the pair state is WEEKEND.
 */
package ru.elrorel.schedule.ui.screens.schedule

import java.time.LocalDate
import ru.elrorel.schedule.domain.models.CurrentPairState
import ru.elrorel.schedule.domain.models.DayScheduleUi
import ru.elrorel.schedule.domain.models.PairStateType

/**
 * selectedDate defaults to LocalDate.now() at construction, so each new default instance takes the
 * current date, while copy() keeps the existing date unless one is passed.
 */
data class ScheduleUiState(
    // --- Выбор группы ---
    val selectedGroup: String? = null,
    val allGroups: List<String> = emptyList(),
    val favoriteGroups: List<String> = emptyList(),

    // --- Текущая дата и день ---
    val selectedDate: LocalDate = LocalDate.now(),

    val isEvenWeek: Boolean = false,



    // --- Расписание ---
    val schedule: DayScheduleUi = DayScheduleUi("", false, emptyList()),
    val currentPairState: CurrentPairState = CurrentPairState(PairStateType.WEEKEND),

    // --- Состояния UI ---
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null
)
