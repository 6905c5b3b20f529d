package space.quatania.calendar.widget

import kotlinx.serialization.Serializable

/**
 * The next holiday shown by the widget.
 */
@Serializable
data class WidgetNext(
    val date: String,
    val western: String,
    val name: String,
    /** Short form of the holiday's name. */
    val short: String,
    val lunar: Int,
    val countdown: String,
)
