package space.quatania.calendar.moon

import kotlinx.coroutines.flow.MutableStateFlow

//  A shared slot for the moon angle to draw on the first frame, before other
//  sources have reported. null until something posts it.

internal object MoonFirstPaint {
    /** The day's moon angle, or null if not yet posted. */
    val angle = MutableStateFlow<Double?>(null)
}
