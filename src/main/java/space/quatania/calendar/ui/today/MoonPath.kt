package space.quatania.calendar.ui.today

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import space.quatania.calendar.core.DayRowVM
import space.quatania.calendar.moon.MoonMath

/**
 * The rows reachable from today, and the phase angle radians past today for each one. Built once,
 * read from the scrub gesture without touching the model.
 */
class MoonPath(val rows: List<DayRowVM>, center: Int) {

    /**
     * With no rows the range collapses to 0..0, so an empty list gives center 0 instead of
     * throwing.
     */
    val center = center.coerceIn(0, (rows.size - 1).coerceAtLeast(0))

    /**
     * Deltas are unwrapped, so they keep growing past a full turn rather than wrapping back;
     * deltas[center] stays 0.
     */
    private val deltas = DoubleArray(rows.size).also { out ->
        if (rows.isEmpty()) return@also
        val angles = rows.map { MoonMath.angle(it.lunar) }
        val today = angles[this.center]
        var previous = today
        for (i in this.center + 1 until rows.size) {
            // Each angle is unwrapped against its neighbour, not against today, so every step adds
            // only one day's change.
            previous = MoonMath.unwrap(previous, angles[i], forward = true)
            out[i] = previous - today
        }
        previous = today
        for (i in this.center - 1 downTo 0) {
            previous = MoonMath.unwrap(previous, angles[i], forward = false)
            out[i] = previous - today
        }
    }

    /** How far the scrub may travel, in days. */
    val lowerBound get() = -center.toDouble()
    val upperBound get() = (rows.size - 1 - center).toDouble()

    fun clamp(offset: Double): Double = min(max(offset, lowerBound), upperBound)

    /** Phase-angle radians past today at [offset] days, interpolated between rows. */
    fun delta(offset: Double): Double {
        if (rows.isEmpty()) return 0.0
        val position = center + clamp(offset)
        val lower = floor(position).toInt()
        // At the last row the upper index is capped, and the fraction there is 0, so the index
        // stays in bounds.
        val upper = (lower + 1).coerceAtMost(rows.lastIndex)
        // Example: center 2, offset 1.5 gives position 3.5, the midpoint of deltas[3] and
        // deltas[4].
        val fraction = position - lower
        return deltas[lower] + (deltas[upper] - deltas[lower]) * fraction
    }

    /** The row at [offset] days from today, or null past either end of [rows]. */
    fun row(offset: Int): DayRowVM? = rows.getOrNull(center + offset)
}
