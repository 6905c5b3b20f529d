package space.quatania.calendar.ui.window

import androidx.compose.ui.geometry.Offset
import kotlin.math.roundToInt

/**
 * The night window's geometry in one place: the moon's diameter and centre and the
 * caption baseline, worked out from the window size and style.
 */
data class NightWindowGeometry(
    val moonDiameter: Float,
    /** Moon centre, in window dp. */
    val moonCenter: Offset,
    /** How far the caption row's text baseline sits above the window's bottom edge. */
    val captionBaseline: Float,
) {
    /**
     * With large text, the caption block scales up and the moon is capped at
     * 120 dp; otherwise the moon follows the plain formula.
     */
    companion object {
        fun of(
            width: Float,
            height: Float,
            style: NightWindowStyle,
            largeText: Boolean,
        ): NightWindowGeometry {
            val crownHeight = ArchShape.crownHeight(width, height)
            val baseDiameter = when (style) {
                NightWindowStyle.Hero -> minOf(width * 0.42f, height * 0.46f)
                NightWindowStyle.Compact -> minOf(width * 0.33f, height * 0.53f)
            }
            val padding = if (style == NightWindowStyle.Hero) 14f else 16f
            var moonDiameter = baseDiameter
            var scale = 1f
            if (largeText) {
                // Caption text grows by 24/17, about 1.41×.
                scale = 24f / 17f
                moonDiameter = minOf(moonDiameter, 120f)
            }

            val captionBlock = if (style == NightWindowStyle.Hero) {
                42.24f * scale + (26f * scale + padding)
            } else {
                29.04f * scale + padding
            }
            val usableHeight = height - captionBlock
            // The cap on the diameter never drops below 72 dp, even when that overlaps the
            // caption. The result is rounded to whole dp.
            moonDiameter = minOf(moonDiameter, maxOf(usableHeight - 16f, 72f)).roundToInt().toFloat()
            val moonMarginAbove = if (style == NightWindowStyle.Hero) 0.95f else 0.9f
            // The moon sits near the crown, raised if needed so its bottom clears the caption by 8
            // dp, but never so high that its top leaves the window. Hero 300×400: 0.95 × 150 =
            // 142.5, which rounds to 143.
            val moonY = maxOf(
                minOf(moonMarginAbove * crownHeight, usableHeight - 8f - moonDiameter / 2f),
                moonDiameter / 2f,
            ).roundToInt().toFloat()

            return NightWindowGeometry(
                moonDiameter = moonDiameter,
                moonCenter = Offset(width / 2f, moonY),
                captionBaseline = padding,
            )
        }

        /** Window card height from the window width and, for Hero, the usable height. */
        fun height(width: Float, usable: Float?, style: NightWindowStyle): Float {
            val rounded = when (style) {
                NightWindowStyle.Hero ->
                    if (usable == null || usable <= 0f) {
                        // Without a usable height, Hero is 0.88 of the width, at least 260 but
                        // never above the width. A 200 dp width gives 200.
                        minOf(maxOf(width * 0.88f, 260f), width).roundToInt()
                    } else {
                        minOf(
                            maxOf(usable * 0.48f, 260f),
                            maxOf(width, 260f),
                        ).roundToInt()
                    }
                NightWindowStyle.Compact ->
                    (width * 0.62f).roundToInt()
            }
            return rounded.toFloat()
        }
    }
}
