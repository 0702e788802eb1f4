/*
 * Describes one widget preset entirely with string fields, including a preview URL.
 */
package ru.elrorel.schedule.domain.models

data class WidgetPresetItem(
    val id: String,
    val title: String,
    val category: String,
    val style: String,
    val layout: String,
    val previewUrl: String
)
