package space.quatania.calendar.ui.month

/** How a month is shown: as a list or as a grid. */
enum class MonthMode { List, Grid }
