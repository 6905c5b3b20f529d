package space.quatania.calendar.widget

/** The large lunar-day widget. */
class LunarDayLarge : LunarDayWidget(WidgetShape.Large)
