/*
 * A second widget receiver with its own ScheduleGlanceWidget instance, so the larger widget draws
 * the same content as the regular one.
 */
package ru.elrorel.schedule.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import ru.elrorel.schedule.widget.glance.ScheduleGlanceWidget

// Крупный виджет расписания: тот же Glance-виджет, больший размер по умолчанию
class ScheduleWidgetProviderLarge : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ScheduleGlanceWidget()
}
