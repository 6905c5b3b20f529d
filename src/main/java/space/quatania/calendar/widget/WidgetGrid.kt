package space.quatania.calendar.widget

/**
 * A month grid for a widget, laid out as a list of [WidgetCell]s.
 */
data class WidgetGrid(
    val key: String,
    val title: String,
    val weekdays: List<String>,
    val leading: Int,         // blank cells before the 1st
    val cells: List<WidgetCell>,
) {
    /** Rows the grid needs for the leading blanks plus all cells. */
    val weeks: Int get() = (leading + cells.size + 6) / 7
}
