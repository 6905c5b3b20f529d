package space.quatania.calendar.widget

/** How the footer is laid out: whether it shows the date, keeps to one line, and its height. */
private class FooterPlan(val withDate: Boolean, val oneLine: Boolean, val height: Float)
