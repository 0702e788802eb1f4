/*
 * Two status texts for the schedule widget, one for the end of the day and one for a day off. Each
 * is a composable lambda value that callers invoke.
 */
package ru.elrorel.schedule.widget.glance

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Both messages share the same grey 13sp style, so edit dayEndedMessage and dayOffMessage together
 * to keep the widget's text consistent.
 */
internal val dayEndedMessage: @Composable () -> Unit = {
    Text(
        text = "Пары на сегодня окончены 🎉",
        style = TextStyle(color = ColorProvider(Color(0xFFA6ADC8)), fontSize = 13.sp),
    )
}

/**
 * Uses Glance's Text and ColorProvider rather than Material ones, because Glance renders through
 * RemoteViews.
 */
internal val dayOffMessage: @Composable () -> Unit = {
    Text(
        text = "Сегодня выходной день 🏖️",
        style = TextStyle(color = ColorProvider(Color(0xFFA6ADC8)), fontSize = 13.sp),
    )
}
