package space.quatania.calendar.ui.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import space.quatania.calendar.R

/** The festival lozenge: a lotus diamond [size] wide and tall. */
@Composable
fun Lozenge(size: Dp) {
    val lotus = Palette.current.lotus
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        drawPath(Path().apply { moveTo(w / 2, 0f); lineTo(w, h / 2); lineTo(w / 2, h); lineTo(0f, h / 2); close() }, lotus)
    }
}

/** A day's mark: a lotus dot for practice, the lozenge for a festival, an ink ring for an eclipse. */
@Composable
fun PracticeMark(kind: PracticeMarkKind, size: Dp = 5.dp) {
    val p = Palette.current
    when (kind) {
        PracticeMarkKind.Practice -> Canvas(Modifier.size(size)) { drawCircle(p.lotus) }
        PracticeMarkKind.Festival -> Lozenge(size)
        PracticeMarkKind.Eclipse -> Canvas(Modifier.size(size)) {
            // The radius is pulled in by half the stroke so the ring stays inside the canvas.
            val stroke = 1.dp.toPx()
            drawCircle(p.ink1, (this.size.minDimension - stroke) / 2, style = Stroke(stroke))
        }
    }
}

/** The lotus ornament, tinted in the lotus ink. Decorative, so it has no description. */
@Composable
fun LotusMark(size: Dp, modifier: Modifier = Modifier) {
    Image(
        painterResource(R.drawable.lotus_mark), null, modifier.size(size),
        colorFilter = ColorFilter.tint(Palette.current.lotus),
    )
}
