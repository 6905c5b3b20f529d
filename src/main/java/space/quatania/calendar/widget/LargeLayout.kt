package space.quatania.calendar.widget

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Vertical plan of the large face: the side panel's width, the space above
 * the grid and the height of each week row.
 */
internal class LargeLayout(w: Float, h: Float, weeks: Int, footer: Float) {
    val panel = (w * 0.34f).roundToInt().toFloat()
    val bottom = max(12f, 8f)
    val gap = if (weeks >= 6) 6f else 10f

    /** Space above the grid, a share of [h] that shrinks as the weeks grow. */
    val top: Float
    val row: Float

    init {
        val gridMax = if (weeks >= 6) 0.28f else if (weeks <= 4) 0.38f else 0.35f
        // Guards the division below when weeks is 0.
        val n = max(weeks, 1)
        val room = h - 8f - gap - HEADINGS - (if (footer > 0f) 4f + footer else 0f) - bottom
        val rowMax = if (weeks >= 6) room else room - n * 34f
        // Example: h 400, 5 weeks, no footer gives room 331 and rowMax 161, so top = min(140, 161)
        // = 140.
        top = min((gridMax * h).roundToInt().toFloat(), max(floor(rowMax), (0.28f * h).roundToInt().toFloat()))
        // (331 − 140) / 5 = 38.2 gives rows of 38.
        row = floor(((room - top) / n).coerceIn(24f, 40f))
    }

    companion object {
        const val HEADINGS = 39f
    }
}
