package space.quatania.calendar.widget

/** The small lunar-day widget. */
class LunarDaySmall : LunarDayWidget(WidgetShape.Small)
