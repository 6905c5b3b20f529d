package space.quatania.calendar.ui.window

/**
 * Layout style of the night window: the larger Hero or the smaller Compact.
 */
enum class NightWindowStyle { Hero, Compact }
