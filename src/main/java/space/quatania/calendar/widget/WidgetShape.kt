package space.quatania.calendar.widget

/** The size class, not the pixel size. */
enum class WidgetShape { Small, Medium, Large }
