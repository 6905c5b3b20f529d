/*
 * Resolves the light and dark palettes once, with the same contrast flag, and turns each chosen
 * palette field into a day/night ColorProvider, so Glance picks the variant from the system theme.
 */
package space.quatania.calendar.widget

import androidx.compose.ui.graphics.Color
import androidx.glance.color.ColorProvider
import androidx.glance.unit.ColorProvider
import space.quatania.calendar.ui.design.FbColors
import space.quatania.calendar.ui.design.fbColors

/**
 * Ink resolved for both the light and the dark palette and handed to Glance
 * as day/night pairs.
 */
class PaperInks(high: Boolean) {
    private val light = fbColors(dark = false, high = high)
    private val dark = fbColors(dark = true, high = high)

    private fun pick(of: (FbColors) -> Color): ColorProvider =
        ColorProvider(day = of(light), night = of(dark))

    val primary = pick { it.ink1 }
    val secondary = pick { it.ink3 }
    val rubric = pick { it.lotus }
    /**
     * Aliases share one provider: accent follows lotus and eclipse follows ink1, so changing the
     * source changes both.
     */
    val accent = rubric
    val eclipse = primary
    val rule = pick { it.rule }
    val todayDisc = pick { it.todayDisc }
    val onTodayDisc = pick { it.onTodayDisc }
    val glyphShade = pick { it.glyphShade }
    val glyphLit = pick { it.glyphLit }
    val glyphRim = pick { it.glyphRim }
}
