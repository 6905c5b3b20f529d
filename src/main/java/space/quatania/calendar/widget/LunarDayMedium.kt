package space.quatania.calendar.widget

/** The medium lunar-day widget. */
class LunarDayMedium : LunarDayWidget(WidgetShape.Medium)
