/*
 * Acts as the Android broadcast receiver that hands app-widget updates to one ScheduleGlanceWidget
 * instance.
 */
package ru.elrorel.schedule.widget.glance

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class ScheduleGlanceReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ScheduleGlanceWidget()
}
