package space.quatania.calendar.widget

import android.graphics.RectF
import kotlin.math.roundToInt

/**
 * The window, one instant, in dp: where the caption sits and how large and how high the moon is.
 */
internal class WindowGeometry(width: Float, height: Float) {
    val numeralSize: Float = if (height < 140) 18f else 21f

    /** Where the digits sit, at the bottom of the window. */
    val caption: RectF

    /** How big the moon is. */
    val moonDiameter: Float

    val moonY: Float

    init {
        val fit = minOf(width / 2, height / 2)
        val slack = if (height < 140) 7f else 10f
        // For example, height 200 gives slack 10 and size 21, so the caption runs from 163.75 to
        // 190.
        caption = RectF(0f, height - slack - numeralSize * 1.25f, width, height - slack)

        // Everything the moon may occupy is above this.
        val scrimTop = caption.top - 4f

        // The largest the moon may be.
        val ceiling = minOf(width * 0.66f, 84f)
        val radius = ceiling / 2

        // Where the moon's centre would sit at full size.
        val centre = minOf(0.95f * fit, scrimTop - radius)

        // The room the moon is held to keep, as a fraction of the window.
        val moonGap = fit * 0.2f

        // Full size when it fits; otherwise shrunk to keep the gap, but no smaller than 40.
        moonDiameter = if (centre - radius < moonGap) {
            // For example, 200×120 gives fit 60, centre 44.5, radius 42 and gap 12, so diameter
            // (44.5−12)×2 = 65.
            maxOf((centre - moonGap) * 2f, 40f)
        } else {
            ceiling
        }.roundToInt().toFloat()

        // The top of the moon stays at least 4 dp below the window top, even at the 40 floor.
        moonY = maxOf(centre, moonDiameter / 2 + 4f).roundToInt().toFloat()
    }
}
