package space.quatania.calendar.widget

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of one lunar day as rendered by the widget.
 * [next] is optional and defaults to null.
 */
@Serializable
data class WidgetDay(
    val date: String,
    val at: Double,
    val lunar: Int,
    val numeral: String,
    val illumination: Double,
    val waxing: Boolean,
    val weekday: String,
    val western: String,
    val line: String,
    val name: String,
    val short: String,
    val note: String,
    val eclipse: String,
    val eclipseBody: String,
    val tsog: Boolean,
    val festival: Boolean,
    val next: WidgetNext? = null,
)
