package space.quatania.calendar.widget

import androidx.compose.ui.graphics.Color
import androidx.glance.color.ColorProvider
import androidx.glance.unit.ColorProvider
import space.quatania.calendar.ui.design.FbColors
import space.quatania.calendar.ui.design.fbColors

/**
 * Fixed inks for the lapis face, taken from the night palette; day and night
 * share one value.
 */
class LapisInks(high: Boolean) {
    /**
     * Always the night palette, whatever the system's mode.
     */
    private val night: FbColors = fbColors(true, high)

    val primary = fixed(night.conch)
    val secondary = fixed(night.lapisText)
    val rubric = fixed(night.nightLotus)
    val eclipse = fixed(night.conch)

    /**
     * One colour for both modes, so the face looks the same in light and dark.
     */
    private fun fixed(color: Color): ColorProvider = ColorProvider(day = color, night = color)
}
