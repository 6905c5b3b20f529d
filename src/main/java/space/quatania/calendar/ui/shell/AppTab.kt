package space.quatania.calendar.ui.shell

/** The four tabs of the app shell. */
enum class AppTab(val labelKey: String) {
    /**
     * Each labelKey is a lookup key, not display text.
     */
    Today("today.label"),
    Month("phone.tab.month"),
    Upcoming("view.upcoming.label"),
    More("phone.tab.more"),
}
