package space.quatania.calendar.ui.window

import space.quatania.calendar.core.ObservanceVM

/**
 * The window's tier from the day's observances: Festival if any of them is a festival,
 * Practice if there are any observances, otherwise Ordinary.
 */
enum class WindowTier {
    Ordinary,
    Practice,
    Festival,
    ;

    companion object {
        /**
         * Festival is checked first, so one festival outranks any other observances. An empty list
         * gives Ordinary.
         */
        fun of(observances: List<ObservanceVM>): WindowTier = when {
            observances.any { it.festival } -> Festival
            observances.isNotEmpty() -> Practice
            else -> Ordinary
        }
    }
}
