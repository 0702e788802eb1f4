/*
 * Holds the schedule screen's state in one StateFlow and keeps it in step with the repository. At
 * creation it works out week parity, starts collectors for groups, favorites and the selected
 * group, asks for a group refresh and starts a ten-second timer. Each selected-group emission,
 * selectGroup call and selectDate call goes through loadSchedule. loadSchedule replaces the single
 * schedule collector, refreshes that day and prefetches its week. Every state change copies the
 * current value, so fields set by other coroutines are kept.
 */
package ru.elrorel.schedule.ui.screens.schedule

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.IsoFields
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import ru.elrorel.schedule.data.db.AppDatabase
import ru.elrorel.schedule.data.repository.ScheduleRepository
import ru.elrorel.schedule.domain.TimeTableCalculator

class ScheduleViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)
    val repository = ScheduleRepository(db)

    private val _uiState = MutableStateFlow(ScheduleUiState())
    val uiState: StateFlow<ScheduleUiState> = _uiState.asStateFlow()

    private var scheduleCollectJob: Job? = null
    private var timerJob: Job? = null

    init {
        val now = LocalDate.now()
        // Parity of the ISO week number. For example, week 3 gives isEvenWeek false. Week 53 and
        // the following week 1 are both odd.
        val weekNum = now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        _uiState.value = _uiState.value.copy(isEvenWeek = weekNum % 2 == 0)

        viewModelScope.launch {
            repository.getAllGroups().collectLatest { groups ->
                _uiState.value = _uiState.value.copy(allGroups = groups)
            }
        }

        // Запросить обновленный список групп
        viewModelScope.launch {
            repository.refreshGroups()
        }

        viewModelScope.launch {
            repository.getFavoriteGroups().collectLatest { favs ->
                _uiState.value = _uiState.value.copy(favoriteGroups = favs)
            }
        }

        viewModelScope.launch {
            repository.getSelectedGroup().collectLatest { group ->
                val groupToUse = group ?: "АР1-11/АР1-12" // Default group
                // An empty stored selection is replaced by the default group and persisted. The
                // screen therefore always has a group once this collector has run.
                if (group == null) {
                    // Сохраняем группу по умолчанию
                    repository.setSelectedGroup(groupToUse)
                }
                _uiState.value = _uiState.value.copy(selectedGroup = groupToUse)
                // The schedule loads for whatever date is already selected, so a date picked
                // earlier carries over to the new group.
                loadSchedule(groupToUse, _uiState.value.selectedDate)
            }
        }

        startLiveTimer()
    }

    private fun startLiveTimer() {
        // Cancelling first guarantees at most one timer loop.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (isActive) {
                updateCurrentPairState()
                delay(10_000) // Обновлять каждые 10 секунд
            }
        }
    }

    private fun updateCurrentPairState() {
        val state = _uiState.value
        // The Saturday flag comes from the selected date, while the time of day is the real
        // current time.
        val isSaturday = state.selectedDate.dayOfWeek == DayOfWeek.SATURDAY
        val currentState = TimeTableCalculator.calculateCurrentState(
            lessons = state.schedule.lessons,
            now = LocalTime.now(),
            isSaturday = isSaturday,
            isWeekend = state.schedule.isWeekend
        )
        _uiState.value = _uiState.value.copy(currentPairState = currentState)
    }

    fun selectDate(date: LocalDate) {
        val weekNum = date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        _uiState.value = _uiState.value.copy(selectedDate = date, isEvenWeek = weekNum % 2 == 0)
        // selectedGroup stays null until the selected-group collector has emitted. Until then only
        // the date and parity change.
        _uiState.value.selectedGroup?.let { group ->
            loadSchedule(group, date)
        }
    }

    fun selectGroup(group: String) {
        viewModelScope.launch {
            // The group is persisted before the state update and the schedule load.
            repository.setSelectedGroup(group)
            _uiState.value = _uiState.value.copy(selectedGroup = group)
            loadSchedule(group, _uiState.value.selectedDate)
        }
    }

    fun toggleFavorite(group: String) {
        viewModelScope.launch {
            repository.toggleFavoriteGroup(group)
        }
    }

    private fun loadSchedule(group: String, date: LocalDate) {
        val dateStr = date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

        // Only the newest group/date collector may write the schedule. A previous collector left
        // running would overwrite it with the old day.
        scheduleCollectJob?.cancel()
        scheduleCollectJob = viewModelScope.launch {
            repository.getScheduleForDate(group, dateStr)
                .collectLatest { daySchedule ->
                    _uiState.value = _uiState.value.copy(
                        schedule = daySchedule
                    )
                    // Моментально обновляем состояние пары при изменении расписания
                    updateCurrentPairState()
                }
        }

        // Loading runs in its own coroutine, so the cached schedule collected above can show
        // before the network refresh completes.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            repository.refreshSchedule(group, dateStr)
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
        
        // Фоновая подкачка расписания на всю текущую неделю (с понедельника)
        val currentMonday = date.minusDays((date.dayOfWeek.value - 1).toLong())
        viewModelScope.launch {
            repository.prefetchWeekSchedule(group, currentMonday)
        }
    }

    fun refresh() {
        // Without a selected group, refresh does nothing.
        val group = _uiState.value.selectedGroup ?: return
        val dateStr = _uiState.value.selectedDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        viewModelScope.launch {
            // Uses isRefreshing instead of isLoading. It does not restart the collector or the
            // week prefetch, so new data arrives only through the existing schedule collector.
            _uiState.value = _uiState.value.copy(isRefreshing = true)
            repository.refreshSchedule(group, dateStr)
            _uiState.value = _uiState.value.copy(isRefreshing = false)
        }
    }
}
