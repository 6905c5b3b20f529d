package space.quatania.calendar.ui.components

/**
 * What the trailing slot of a row shows: a [Date] or a [Countdown].
 */
enum class RowTrailing { Date, Countdown }
