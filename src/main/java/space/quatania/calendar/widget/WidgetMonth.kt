package space.quatania.calendar.widget

import kotlinx.serialization.Serializable

/**
 * A month for a widget grid: just enough to lay out the month.
 */
@Serializable
data class WidgetMonth(
    val key: String,
    val title: String,           // shown in the widget header
    val weekdays: List<String>,  // column titles
    val leading: Int,            // blank cells before the 1st
    val days: Int,               // days in this month
)
