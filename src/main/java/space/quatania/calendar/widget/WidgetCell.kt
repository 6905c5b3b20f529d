package space.quatania.calendar.widget

/**
 * One day-cell of the widget grid: the day number and the corresponding
 * [WidgetDay] snapshot, or null when there is none.
 */
data class WidgetCell(
    val number: Int,
    val day: WidgetDay?,
)
