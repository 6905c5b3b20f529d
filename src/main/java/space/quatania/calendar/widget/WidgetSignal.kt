package space.quatania.calendar.widget

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * One shared "redraw now" pulse for every QuataNia widget, in this process.
 *
 * Each [bump] moves [tick] on by one, so anything reading it sees a new value.
 */
internal object WidgetSignal {
    private val _tick = MutableStateFlow(0L)
    val tick: StateFlow<Long> = _tick.asStateFlow()

    fun bump() {
        // update retries on contention, so concurrent bumps each count and every one yields a new
        // value.
        _tick.update { it + 1 }
    }
}
