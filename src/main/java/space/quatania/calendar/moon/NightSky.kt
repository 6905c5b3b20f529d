package space.quatania.calendar.moon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The night backdrop behind the Moon: a gradient mesh plus a deterministic,
 * lunation-seeded star field drawn while less than half of the Moon is lit. Stars
 * inside the Moon's clearance are hidden, and they fade in with [starReveal].
 *
 * The gradient mesh is a [SkyMesh] bitmap, rebuilt only when its inputs change.
 */
@Composable
fun NightSky(
    angle: Double,
    lunar: Int,
    moonCenter: Offset,
    moonDiameter: Dp,
    solarDim: Float,
    starReveal: Float = 1f,
    modifier: Modifier = Modifier,
) {
    val dark = isSystemInDarkTheme()
    val k = MoonMath.litFraction(angle)
    // the star field depends only on the lunation, so it is built once per lunar
    val stars = remember(lunar) { starField(lunar) }
    val mesh = remember { SkyMesh() }
    // The clearance is 0.65 of the diameter, which is 1.3 times the Moon's radius, so a ring just
    // outside the disc stays starless too.
    val clearance = with(LocalDensity.current) { moonDiameter.toPx() } * 0.65f
    // daylight dims the night by up to 15%
    val dim = 1f - 0.15f * solarDim.coerceIn(0f, 1f)
    Canvas(modifier) {
        // mesh pivot follows the Moon's y as a fraction of the height
        val moonFy = if (size.height > 0f) moonCenter.y / size.height else 0.45f
        drawImage(
            image = mesh.image(k, moonFy, dark, dim),
            dstSize = IntSize(ceil(size.width).toInt(), ceil(size.height).toInt()),
            filterQuality = FilterQuality.Low,
        )
        if (k < 0.5) { // stars only while less than half of the Moon is lit
            drawStars(stars, k, moonCenter, clearance, starReveal, dim)
        }
    }
}

/** seeded star field (SplitMix64, lunation-seeded): unit-square coords + size/opacity/delay */
private fun starField(lunar: Int): List<Star> {
    // Lunar is widened to Long before the multiply, so the seed can't overflow Int, and the same
    // lunation always yields the same 28 stars.
    val rng = SplitMix64(lunar * 0x9E3779B9L + 0x53544152L)
    return List(28) {
        Star(
            // upper-to-middle band; staggered fade-in delays
            x = 0.06 + rng.nextUnit() * 0.88,
            y = 0.04 + rng.nextUnit() * 0.66,
            diameter = 0.6 + rng.nextUnit() * 0.8,
            opacity = 0.25 + rng.nextUnit() * 0.35,
            delay = rng.nextUnit() * 0.6,
        )
    }
}

private fun DrawScope.drawStars(
    stars: List<Star>,
    k: Double,
    moonCenter: Offset,
    clearance: Float,
    reveal: Float,
    dim: Float,
) {
    // the darker the Moon, the more stars: (1 − k)² of the field
    val unlit = 1.0 - k
    // For example, k = 0 gives all 28 stars, k = 0.25 gives round(15.75) = 16, and k near 0.5
    // gives 7.
    val count = min((28.0 * unlit * unlit).roundToInt(), stars.size)
    val color = MoonColors.rgb(MoonColors.CONCH).let {
        Color((it.r * dim).toFloat(), (it.g * dim).toFloat(), (it.b * dim).toFloat())
    }
    // The latest delay (0.6) plus the 1.5 fade is 2.1, so at reveal = 1 every star is fully in.
    val elapsed = reveal * 2.1
    for (i in 0 until count) {
        val star = stars[i]
        val center = Offset((star.x * size.width).toFloat(), (star.y * size.height).toFloat())
        // hidden inside the Moon's clearance
        if (hypot(center.x - moonCenter.x, center.y - moonCenter.y) <= clearance) continue
        // each star eases in over 1.5 after its delay (ease-out quad)
        val rest = 1.0 - ((elapsed - star.delay) / 1.5).coerceIn(0.0, 1.0)
        val a = 1.0 - rest * rest
        // a is 0 until elapsed passes the star's delay; such stars are skipped rather than drawn
        // invisibly.
        if (a <= 0.0) continue
        drawCircle(
            color = color,
            radius = Dp((star.diameter / 2.0).toFloat()).toPx(),
            center = center,
            alpha = (star.opacity * a).toFloat(),
        )
    }
}
