package ru.elrorel.schedule.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LeadingIconTab
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalTime
import ru.elrorel.schedule.domain.TimeTableCalculator
import ru.elrorel.schedule.domain.TimeTableCalculator.BellScheduleItem
import ru.elrorel.schedule.domain.TimeTableCalculator.BellScheduleType

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BellsScheduleSheet(onDismiss: () -> Unit) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var selectedTabIndex by remember { mutableIntStateOf(0) }

    // Tab indices map positionally to schedule types, so this must follow the tab order in the
    // PrimaryTabRow below. Any index other than 0 or 1 falls through to SATURDAY.
    val scheduleType = when (selectedTabIndex) {
        0 -> BellScheduleType.WEEKDAY_BV
        1 -> BellScheduleType.WEEKDAY_AM
        else -> BellScheduleType.SATURDAY
    }

    // Keyed on scheduleType, so the bell list is rebuilt only when the selected tab changes, not
    // on every recomposition.
    val items = remember(scheduleType) {
        TimeTableCalculator.getBellsForType(scheduleType)
    }
    // Read on each recomposition and never ticks. The highlighted card reflects the time of the
    // last recomposition, such as a tab switch, not the live clock.
    val now = LocalTime.now()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(
                        modifier = Modifier.size(40.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primaryContainer
                    ) {
                        Icon(
                            imageVector = Icons.Default.Schedule,
                            contentDescription = null,
                            modifier = Modifier.padding(10.dp),
                            tint = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            text = "Расписание звонков",
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight.Bold
                            )
                        )
                        Text(
                            text = "Утверждено на 2025–2026 уч. год",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // The order of the three tabs defines the indices used by the scheduleType mapping
            // above. Reordering them requires changing that mapping too.
            PrimaryTabRow(
                selectedTabIndex = selectedTabIndex,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)),
                tabs = {
                    LeadingIconTab(
                        selected = selectedTabIndex == 0,
                        onClick = { selectedTabIndex = 0 },
                        text = { Text("Пн—Чт (BV)", style = MaterialTheme.typography.labelSmall) },
                        icon = { Icon(Icons.Default.Schedule, contentDescription = null) },
                        selectedContentColor = MaterialTheme.colorScheme.primary,
                        unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    LeadingIconTab(
                        selected = selectedTabIndex == 1,
                        onClick = { selectedTabIndex = 1 },
                        text = { Text("Преподаватели", style = MaterialTheme.typography.labelSmall) },
                        icon = { Icon(Icons.Default.Person, contentDescription = null) },
                        selectedContentColor = MaterialTheme.colorScheme.primary,
                        unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    LeadingIconTab(
                        selected = selectedTabIndex == 2,
                        onClick = { selectedTabIndex = 2 },
                        text = { Text("Суббота", style = MaterialTheme.typography.labelSmall) },
                        icon = { Icon(Icons.Default.DateRange, contentDescription = null) },
                        selectedContentColor = MaterialTheme.colorScheme.primary,
                        unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            )

            Spacer(Modifier.height(16.dp))

            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(items) { bell ->
                    BellCard(bell = bell, now = now)
                }
            }
        }
    }
}

@Composable
private fun BellCard(bell: BellScheduleItem, now: LocalTime) {
    // Time range has the form "HH:mm — HH:mm"; anything unparsable counts as inactive
    val isCurrentlyActive = try {
        // Splits only on the em dash, not on a hyphen. A range written as "08:30 - 10:00" yields
        // one part and is treated as inactive.
        val parts = bell.timeRange.split("—").map { it.trim() }
        if (parts.size == 2) {
            // "08:30" becomes [8, 30]. A non-numeric piece throws NumberFormatException, and a
            // missing minute throws IndexOutOfBoundsException. Both are caught below.
            val start = parts[0].split(":").map { it.toInt() }
            val end = parts[1].split(":").map { it.toInt() }
            // LocalTime.of throws DateTimeException for out-of-range values such as 25:00, which
            // the catch below also turns into inactive.
            val startTime = LocalTime.of(start[0], start[1])
            val endTime = LocalTime.of(end[0], end[1])
            // Both bounds are inclusive. For 08:30 — 10:00, now 10:00:00 is active, but 10:00:30
            // is after endTime and inactive. A range whose end is earlier than its start is never
            // active.
            !now.isBefore(startTime) && !now.isAfter(endTime)
        } else {
            false
        }
    } catch (e: Exception) {
        // Any parse failure only drops the highlight. The card still renders with the raw
        // timeRange text.
        false
    }

    // The active state takes precedence over lunch, so a lunch row in progress uses the primary
    // colours rather than the tertiary ones.
    val containerColor = when {
        isCurrentlyActive -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)
        bell.isLunch -> MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.35f)
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(32.dp),
                    shape = CircleShape,
                    color = when {
                        isCurrentlyActive -> MaterialTheme.colorScheme.primary
                        bell.isLunch -> MaterialTheme.colorScheme.tertiary
                        else -> MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)
                    }
                ) {
                    // A row that is neither active nor lunch leaves this circle empty.
                    if (isCurrentlyActive) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(MaterialTheme.colorScheme.onPrimary, shape = CircleShape)
                        )
                    } else if (bell.isLunch) {
                        Icon(
                            imageVector = Icons.Default.Restaurant,
                            contentDescription = null,
                            modifier = Modifier.padding(6.dp),
                            tint = MaterialTheme.colorScheme.onTertiary
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = bell.title,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        )
                        // The small dot beside the title appears only for the active row, as a
                        // second marker alongside the filled circle on the left.
                        if (isCurrentlyActive) {
                            Spacer(Modifier.width(8.dp))
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = MaterialTheme.colorScheme.primary
                            ) {
                                Box(
                                    modifier = Modifier
                                        .background(Color.White, shape = CircleShape)
                                        .size(4.dp)
                                )
                            }
                        }
                    }
                    Text(
                        text = bell.breakText,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Text(
                text = bell.timeRange,
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = if (isCurrentlyActive) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
