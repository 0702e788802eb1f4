/*
 * Draws the schedule tab from ScheduleViewModel's UI state: a top bar with group picker, bells and
 * refresh, a day selector, the week parity, a live pair-status card and the day's lessons. User
 * actions go straight to view-model methods, which update uiState and so recompose the screen. The
 * group dialog and the bells sheet are driven only by local flags. PairStateCard and LessonCard
 * just render the current pair state and one lesson.
 */
package ru.elrorel.schedule.ui.screens.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.elrorel.schedule.domain.models.CurrentPairState
import ru.elrorel.schedule.domain.models.LessonItem
import ru.elrorel.schedule.domain.models.PairStateType
import ru.elrorel.schedule.ui.components.BellsScheduleSheet
import ru.elrorel.schedule.ui.components.DaySelector

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleScreen(viewModel: ScheduleViewModel = viewModel()) {
    // collectAsState tracks the flow's latest value, so each new uiState recomposes whatever reads
    // it.
    val state by viewModel.uiState.collectAsState()
    // Plain remember, not saveable: an open dialog or sheet closes on rotation or on a tab switch.
    var showGroups by remember { mutableStateOf(false) }
    var showBells by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Row(
                    Modifier.clickable { showGroups = true },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping the title row opens the group dialog. When no group is chosen, the
                    // title shows a placeholder.
                    Text(state.selectedGroup ?: "Группа не выбрана")
                    Icon(Icons.Default.ArrowDropDown, contentDescription = "Выбрать группу")
                }
            },
            actions = {
                IconButton(onClick = { showBells = true }) {
                    Icon(Icons.Default.Notifications, contentDescription = "Звонки")
                }
                IconButton(onClick = { viewModel.refresh() }) {
                    Icon(Icons.Default.Refresh, contentDescription = "Обновить")
                }
            }
        )
        // One bar covers both the first load and a manual refresh.
        if (state.isLoading || state.isRefreshing) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Passed as a method reference, so the view model receives each tapped date directly.
        DaySelector(selectedDate = state.selectedDate, onDateSelected = viewModel::selectDate)
        Text(
            if (state.isEvenWeek) "Чётная неделя" else "Нечётная неделя",
            Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.labelLarge
        )
        PairStateCard(state.currentPairState)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // В выходной в списке только строка-маркер, её не показываем
            when {
                // The weekend case is checked before the empty case, so a weekend marker row gives
                // the day-off text and never a lesson card.
                state.schedule.isWeekend ->
                    item { Text("Выходной день", style = MaterialTheme.typography.titleMedium) }
                // While loading, an empty list shows nothing, so the no-pairs text does not flash
                // before data arrives; the progress bar covers that time instead.
                state.schedule.lessons.isEmpty() -> if (!state.isLoading) {
                    item { Text("Пар нет", style = MaterialTheme.typography.titleMedium) }
                }
                else -> items(state.schedule.lessons) { LessonCard(it) }
            }
        }
    }

    // sortedByDescending on a Boolean puts true first and keeps the original order otherwise. For
    // example, with groups A, B, C and favourite C, the dialog lists C, A, B.
    if (showGroups) {
        // Избранные группы — первыми
        val groups = state.allGroups.sortedByDescending { it in state.favoriteGroups }
        AlertDialog(
            onDismissRequest = { showGroups = false },
            confirmButton = { TextButton(onClick = { showGroups = false }) { Text("Закрыть") } },
            title = { Text("Группа") },
            text = {
                LazyColumn {
                    // Each row has two targets. Tapping the name selects the group and closes the
                    // dialog, while the star only toggles favourite status and leaves the dialog
                    // open.
                    items(groups) { group ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                group,
                                Modifier
                                    .weight(1f)
                                    .clickable {
                                        viewModel.selectGroup(group)
                                        showGroups = false
                                    }
                                    .padding(vertical = 12.dp)
                            )
                            // Recomputed from state on each recomposition, so the icon and its
                            // description flip once the view model publishes the new favourite
                            // set.
                            val favorite = group in state.favoriteGroups
                            IconButton(onClick = { viewModel.toggleFavorite(group) }) {
                                Icon(
                                    if (favorite) Icons.Default.Star else Icons.Outlined.StarOutline,
                                    contentDescription = if (favorite) "Убрать из избранного $group"
                                    else "В избранное $group"
                                )
                            }
                        }
                    }
                }
            }
        )
    }

    // Dismissing the sheet only clears the local flag.
    if (showBells) {
        BellsScheduleSheet(onDismiss = { showBells = false })
    }
}

@Composable
private fun PairStateCard(pairState: CurrentPairState) {
    Card(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // This when is an exhaustive expression with no else branch, so adding a PairStateType
            // breaks compilation here until the new type gets a title.
            val title = when (pairState.type) {
                PairStateType.BEFORE_LESSONS -> "До начала пар"
                PairStateType.IN_PAIR -> "Идёт пара"
                PairStateType.BREAK -> "Перемена"
                PairStateType.DAY_ENDED -> "Пары окончены"
                PairStateType.WEEKEND -> "Выходной"
            }
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The extra line is hidden when it is empty or equal to the title. For example, a text
            // of "Перемена" under a BREAK title is not shown twice.
            if (pairState.timeRemainingText !in listOf("", title)) Text(pairState.timeRemainingText)
            // The bar appears only during a pair; the lambda form reads progressFraction each time
            // the bar draws.
            if (pairState.type == PairStateType.IN_PAIR) {
                LinearProgressIndicator(
                    progress = { pairState.progressFraction },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            pairState.currentLesson?.let { Text("Сейчас: ${it.subject}") }
            // Each line appears only when the state holds that lesson, and the next lesson also
            // shows its time range.
            pairState.nextLesson?.let { Text("Далее: ${it.subject} (${it.time})") }
        }
    }
}

@Composable
private fun LessonCard(lesson: LessonItem) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${lesson.pairNumber} пара • ${lesson.time}", style = MaterialTheme.typography.labelLarge)
                // The replacement and cancellation badges are independent, so one lesson can show
                // both.
                if (lesson.isReplaced) Text("Замена", color = Color(0xFFE65100))
                if (lesson.isCanceled) Text("Отменена", color = Color(0xFFC62828))
            }
            Text(lesson.subject, style = MaterialTheme.typography.titleMedium)
            Text("${lesson.teacher} • Каб. ${lesson.room}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
