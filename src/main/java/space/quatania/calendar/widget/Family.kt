package space.quatania.calendar.widget

/** The font family of a text role. */
enum class Family { Serif, Sans, SansMedium }
