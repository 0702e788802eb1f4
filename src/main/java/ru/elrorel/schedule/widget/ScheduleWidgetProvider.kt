/*
 * Registers the standard schedule widget by handing the system's widget broadcasts to a fresh
 * ScheduleGlanceWidget.
 */
package ru.elrorel.schedule.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import ru.elrorel.schedule.widget.glance.ScheduleGlanceWidget

// Классический виджет расписания
class ScheduleWidgetProvider : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ScheduleGlanceWidget()
}
