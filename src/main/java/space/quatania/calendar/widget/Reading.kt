package space.quatania.calendar.widget

/** What the widget has to show. */
sealed interface Reading {
    data class Day(val page: WidgetPage) : Reading

    /**
     * Shown when only older words are available.
     */
    data class Stale(val words: String) : Reading

    /**
     * Carries no data.
     */
    data object Missing : Reading
}
