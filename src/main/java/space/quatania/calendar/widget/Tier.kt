package space.quatania.calendar.widget

/** How prominent a widget day is: plain, a named practice day, or a festival. */
enum class Tier {
    Ordinary, Practice, Festival;

    companion object {
        /**
         * Festival wins over a name; otherwise a null day or empty name is Ordinary.
         */
        fun of(day: WidgetDay?): Tier = when {
            day == null -> Ordinary
            day.festival -> Festival
            day.name.isNotEmpty() -> Practice
            else -> Ordinary
        }
    }
}
