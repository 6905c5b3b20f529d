package space.quatania.calendar.widget

/** One wrapped caption, its fitted size and its line count. */
private class Caption(val text: String, val size: Float, val lines: Int)
