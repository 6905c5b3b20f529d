package space.quatania.calendar.widget

import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Small-widget geometry: where the moon sits, how far the arch is inset, where the words
 * start, and the areas that must stay clear.
 */
class SmallGeometry(
    w: Float,
    h: Float,
    tier: Tier,
    /** The widget's corner radius in dp; part of the arch's bottom inset. */
    corner: Float,
) {
    val moonDiameter: Float
    val moonX: Float
    val moonY: Float
    val archInset: Float
    val archBottomRadius: Float
    val wordsTop: Float
    val clear: List<RectF>

    init {
        val minDim = min(w, h)
        val moonFactor: Float
        val minD: Float
        val moonMargin: Float
        if (tier == Tier.Ordinary) {
            moonFactor = 0.4f
            minD = 56f
            moonMargin = MARGIN
            archInset = 5f
        } else {
            moonFactor = 0.376f
            minD = 52f
            moonMargin = 23f
            archInset = 8f
        }
        // Rounded to whole dp and never below the tier minimum: a 110-dp ordinary widget gives 44,
        // raised to 56; a 200-dp one gives 80.
        moonDiameter = max(minD, (minDim * moonFactor).roundToInt().toFloat())
        moonX = moonMargin + moonDiameter / 2f
        moonY = moonMargin + moonDiameter / 2f
        val wordsGap = 2f
        wordsTop = moonY + moonDiameter / 2f + wordsGap
        // Right content edge, one margin in from the widget's width.
        val right = w - MARGIN
        // Bottom inset = widget corner radius minus the arch inset, never negative
        archBottomRadius = max(corner - archInset, 0f)
        // A 36-dp square against the right content edge, centred on the moon, plus everything
        // below the moon.
        clear = listOf(
            RectF(right - 36f, moonY - 18f, right, moonY + 18f),
            RectF(0f, moonY + moonDiameter / 2f, right, h),
        )
    }

    companion object {
        const val MARGIN = 16f
    }
}
