/*
 * Holds one theme's color tokens as an immutable value and derives a four-stop gold gradient from
 * the dark flag each time it is read.
 */
package space.quatania.calendar.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Theme-aware color tokens.
 */
data class FbColors(
    val dark: Boolean,
    val high: Boolean,
    val paper: Color,
    val paperShade: Color,
    val ink1: Color,
    val ink2: Color,
    val ink3: Color,
    val rule: Color,
    val ruleStrong: Color,
    val lotus: Color,
    val lotusDeep: Color,
    val onLotus: Color,
    val todayDisc: Color,
    val onTodayDisc: Color,
    val glyphLit: Color,
    val glyphShade: Color,
    val glyphRim: Color,
    val conch: Color,
    val lapisText: Color,
    val earthshine: Color,
    val goldOnLapis: Color,
    val windowRim: Color,
    val nightLotus: Color,
    val copper: Color,
    val lapisTop: Color,
    val lapisMid: Color,
    val lapisLow: Color
) {
    /**
     * Gold gradient stops, tuned per theme.
     */
    val goldStops: List<Pair<Float, Color>>
        get() {
            // Chooses one of two four-color lists by the dark flag and converts each hex value
            // with rgb.
            val colors =
                (if (dark) listOf(0xA98240, 0xE0BE73, 0xF0D595, 0xB08A45)
                 else listOf(0x8C6628, 0xB28A3E, 0xD8B46A, 0x9C7430)).map { rgb(it) }
            // Pairs offsets with colors by position, so the result has four entries; for example,
            // 0.38f goes with the second color of the chosen list.
            return listOf(0f, 0.38f, 0.62f, 1f).zip(colors)
        }
}
