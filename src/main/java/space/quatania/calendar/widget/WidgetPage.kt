package space.quatania.calendar.widget

/**
 * Everything one widget renders, for one instant, in one calendar.
 */
data class WidgetPage(
    val day: WidgetDay,
    val unit: String,
    val grid: WidgetGrid?,
    val locale: String,
)
