package space.quatania.calendar.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * A typography role: a face, a size in sp, and optional tracking, leading,
 * tabular figures and a font-scale cap.
 */
data class FbType(
    val face: Face,
    /** Base size in sp. */
    val size: Float,
    /** Tracking as an EM fraction. */
    val tracking: Float = 0f,
    /** Whether the role is set in capitals. */
    val caps: Boolean = false,
    /** Line-height as a factor of [size]; null = platform natural. */
    val leading: Float? = null,
    /** Tabular figures (`tnum`) for columns of numbers. */
    val tabular: Boolean = false,
    /** Font-scale cap: above this font scale the text stops growing.
     *  Null = scales freely. */
    val maxScale: Float? = null,
) {
    /** This role set in another face. */
    fun with(face: Face): FbType = copy(face = face)

    /** Reuse this role's cut at the next weight up. */
    val bolder: FbType get() = when (val f = face) {
        is Face.Serif -> with(Face.Serif(f.cut.bolder))
        is Face.Sans -> with(Face.Sans(f.cut.bolder))
    }

    /** Resolve to a platform [TextStyle], capping the font scale at [maxScale]. */
    @Composable
    fun style(color: Color = Color.Unspecified): TextStyle {
        // The user's font scale; the text renderer multiplies sp sizes by it, so shrinking the
        // size here offsets that growth.
        val fontScale = LocalDensity.current.fontScale
        // Above the cap, size is divided back so it renders at size × maxScale. For example, a cap
        // of 1.35 at font scale 2.0 gives 0.675, so 16sp becomes 10.8sp, which renders as 21.6sp.
        val scaleFactor = maxScale?.let { max -> if (fontScale > max) max / fontScale else 1f } ?: 1f
        val scaledSize = size * scaleFactor
        return TextStyle(
            color = color,
            fontSize = scaledSize.sp,
            fontWeight = face.weight,
            fontStyle = if (face.italic) FontStyle.Italic else FontStyle.Normal,
            fontFamily = face.family,
            fontFeatureSettings = if (tabular) "tnum" else null,
            // Tracking halves at large font scales.
            letterSpacing = if (tracking == 0f) TextUnit.Unspecified
            else (if (fontScale >= LARGE_SCALE) tracking / 2f else tracking).em,
            // Line height follows the capped size.
            lineHeight = leading?.let { (size * scaleFactor * it).sp } ?: TextUnit.Unspecified,
            lineHeightStyle = leading?.let {
                // Only roles with a set leading get centred, untrimmed line spacing. Others keep
                // the platform default.
                LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None)
            },
        )
    }

    /** The same style as a span for building annotated strings. */
    @Composable
    fun span(color: Color = Color.Unspecified): SpanStyle = style(color).toSpanStyle()

    /**
     * Tracking compares the uncapped font scale, so it still halves when the size is capped.
     */
    companion object {
        /** Font scale at or above which tracking halves. */
        const val LARGE_SCALE = 1.6f
    }
}
