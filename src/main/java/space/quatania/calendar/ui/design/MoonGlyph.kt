package space.quatania.calendar.ui.design

import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import space.quatania.calendar.moon.MoonMath

/**
 * The printed phase glyph at [angle]: a shaded disc, its lit part and a rim. With a [color], the
 * lit part and rim are drawn in that one ink and the disc is left out. A day with an eclipse [body]
 * ("lunar" or "solar") gets a copper rim.
 */
@Composable
fun MoonGlyph(
    angle: Double,
    size: Dp,
    color: Color? = null,
    body: String? = null,
) {
    val p = Palette.current
    Canvas(Modifier.size(size)) {
        val r = MoonMath.glyphRadius(this.size.minDimension)
        val lit = MoonMath.glyphLitPath(
            angle, RectF(0f, 0f, this.size.width, this.size.height), MoonMath.GLYPH_CRESCENT_FLOOR * density,
        )
        // The rim is 1dp in high contrast, otherwise 0.75dp, drawn just outside the disc.
        val stroke = (if (p.high) 1f else 0.75f) * density
        if (color == null) drawCircle(p.glyphShade, r)
        lit?.let { drawPath(it.asComposePath(), color ?: p.glyphLit) }
        drawCircle(if (body != null) p.copper else color ?: p.glyphRim, r + stroke / 2, style = Stroke(stroke))
    }
}
