package ru.elrorel.schedule.widget

import ru.elrorel.schedule.widget.glance.ScheduleGlanceReceiver

// Виджет NightView — это приёмник ScheduleGlanceReceiver
typealias NightViewWidgetProvider = ScheduleGlanceReceiver
