package space.quatania.calendar.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** The shared spacing and sizing values. */
object Metric {
    val gutter = 20.dp
    val target = 48.dp
    val rowMin = 56.dp
    val cellMin = 58.dp
    val rowPadding = 12.dp
    val sectionGap = 32.dp
    val ruleToKicker = 9.dp
    val kickerToContent = 6.dp
    val blockGap = 28.dp
    val plateGap = 20.dp
    val todayDisc = 34.dp
    val rowGlyph = 14.dp
    val buttonHeight = 50.dp

    /** Lotus rule size. */
    val lotusRuleWidth = 40.dp
    val lotusRuleHeight = 3.dp

    /** The weight line-work draws at: 1dp in high contrast, otherwise half a dp rounded to pixels, at least one pixel. */
    @Composable
    fun hairline(): Dp {
        val density = LocalDensity.current
        // High contrast uses a fixed 1dp whatever the screen density.
        if (Palette.current.high) return 1.dp
        // Rounded to whole pixels: density 3 gives 1.5, rounded to 2px; density 0.75 gives 0.375,
        // rounded to 0 and raised to 1px.
        val px = (density.density * 0.5f).roundToInt().toFloat().coerceAtLeast(1f)
        return with(density) { px.toDp() }
    }
}
