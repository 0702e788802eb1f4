/*
 * Draws a row of six tappable day cells, Monday through Saturday, for the week that contains
 * selectedDate. The composable first finds that week's Monday. It then builds one DayItem per day,
 * holding its label, day number and today and selected flags, and renders each as a rounded box
 * whose background and text colours follow those flags. Tapping a cell only reports its date
 * through onDateSelected, so the highlight moves only when the caller passes the new date back in.
 */
package ru.elrorel.schedule.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * The week's Monday comes from dayOfWeek.value, which runs from 1 for Monday to 7 for Sunday. A
 * Wednesday (3) steps back 2 days, while a Sunday (7) steps back 6 days to the Monday before it.
 * Because only six days are drawn, a selected Sunday gets no highlighted cell.
 */
@Composable
fun DaySelector(
    selectedDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
    modifier: Modifier = Modifier
) {
    // Находим начало текущей недели (Понедельник)
    val currentMonday = selectedDate.minusDays((selectedDate.dayOfWeek.value - 1).toLong())

    // SpaceBetween puts the free width between the six cells, and each cell is only as wide as its
    // own padding and text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Генерируем дни с Пн по Сб
        val days = (0..5).map { offset ->
            val date = currentMonday.plusDays(offset.toLong())
            // Offsets 0 to 5 from a Monday give only the values 1 to 6, so the else branch is not
            // reached here.
            val dayOfWeekName = when (date.dayOfWeek.value) {
                1 -> "ПН"
                2 -> "ВТ"
                3 -> "СР"
                4 -> "ЧТ"
                5 -> "ПТ"
                6 -> "СБ"
                else -> ""
            }
            val dayOfMonth = date.dayOfMonth
            // LocalDate.now() reads the system clock in the default time zone, once for each cell
            // on every recomposition.
            val isToday = date == LocalDate.now()
            val isSelected = date == selectedDate

            DayItem(
                date = date,
                dayOfWeekName = dayOfWeekName,
                dayOfMonth = dayOfMonth,
                isToday = isToday,
                isSelected = isSelected
            )
        }

        // Selection takes precedence over today, so a cell that is both gets the primary
        // background. The same order is repeated in both text colour checks, so the text always
        // uses the colour that pairs with the background chosen here.
        days.forEach { dayItem ->
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        if (dayItem.isSelected) MaterialTheme.colorScheme.primary
                        else if (dayItem.isToday) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
                        else MaterialTheme.colorScheme.surface
                    )
                    .clickable { onDateSelected(dayItem.date) }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = dayItem.dayOfWeekName,
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = when {
                                dayItem.isSelected -> MaterialTheme.colorScheme.onPrimary
                                dayItem.isToday -> MaterialTheme.colorScheme.onPrimaryContainer
                                else -> MaterialTheme.colorScheme.onSurface
                            },
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // Only the selected cell's number is ExtraBold, while the weekday label above
                    // it stays Bold in every state.
                    Text(
                        text = dayItem.dayOfMonth.toString(),
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = when {
                                dayItem.isSelected -> MaterialTheme.colorScheme.onPrimary
                                dayItem.isToday -> MaterialTheme.colorScheme.onPrimaryContainer
                                else -> MaterialTheme.colorScheme.onSurface
                            },
                            fontWeight = if (dayItem.isSelected) FontWeight.ExtraBold else FontWeight.Medium
                        )
                    )
                }
            }
        }
    }
}
