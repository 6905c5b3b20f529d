package space.quatania.calendar.moon

import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Pure phase arithmetic: lunar day to angle, phase bins, and the glyph's lit shape.
 */
object MoonMath {
    /** Minimum crescent width kept by [glyphTerminator], in glyph units. */
    const val GLYPH_CRESCENT_FLOOR = 0.8f

    /** Below this lit fraction the glyph draws no lit part. */
    const val GLYPH_HIDDEN_BELOW = 0.004

    /** One lunar day's share of the cycle, in radians. */
    const val TITHI = 0.20943951023931953

    /** Fraction of the disc that is lit at [angle]. */
    fun litFraction(angle: Double): Double = (1.0 - cos(angle)) / 2.0

    /** One of 8 phase bins; bin 0 (new moon) only for day 30. */
    fun phaseBin(lunar: Int): Int {
        if (lunar == 30) return 0
        // angle / (π/4) is lunar * 8 / 30. Day 15 gives bin 4. Day 1 (0.27) and day 29 (7.73)
        // round to 0 or 8, and the next step moves them to 1 and 7.
        var b = (angle(lunar) / (PI / 4.0)).roundToInt() % 8
        // Other days that round to bin 0 go to the neighbouring crescent.
        if (b == 0) b = if (lunar < 15) 1 else 7
        // Folds a negative remainder from a negative lunar into 0..7.
        return (b + 8) % 8
    }

    /** [target] moved by whole turns to lie just ahead of (or behind) [current]. */
    fun unwrap(current: Double, target: Double, forward: Boolean): Double =
        if (forward) current + positiveRemainder(target - current, 2 * PI)
        else current - positiveRemainder(current - target, 2 * PI)

    fun glyphTerminator(angle: Double, r: Float, floor: Float = GLYPH_CRESCENT_FLOOR): Terminator {
        val side = if (sin(angle) < 0.0) -1f else 1f
        val c = cos(angle).toFloat()
        var semiAxis = abs(c) * r
        // Keep a crescent at least [floor] wide.
        if (c > 0f) semiAxis = min(semiAxis, max(r - floor, 0f))
        // A crescent's terminator bows toward the lit side, and a gibbous one bows away from it.
        val x = if (c > 0f) side * semiAxis else -side * semiAxis
        return Terminator(semiAxis, x, side)
    }

    /** The lit part of the glyph inside [rect], or null when almost nothing is lit. */
    fun glyphLitPath(angle: Double, rect: RectF, floor: Float): Path? {
        if (litFraction(angle) < GLYPH_HIDDEN_BELOW) return null
        val r = glyphRadius(min(rect.width(), rect.height()))
        val cx = rect.centerX()
        val cy = rect.centerY()
        val t = glyphTerminator(angle, r, floor)
        val path = Path()
        // Limb: the half circle on the lit side, top to bottom.
        for (i in 0..48) {
            val a = i * PI / 48.0 - PI / 2
            val px = t.side * r * cos(a).toFloat() + cx
            val py = sin(a).toFloat() * r + cy
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        // Terminator: a half ellipse back from bottom to top.
        for (i in 1..48) {
            // Starts at i = 1 because i = 0 would repeat the limb's last point.
            val a = PI / 2 - i * PI / 48.0
            path.lineTo(t.x * cos(a).toFloat() + cx, sin(a).toFloat() * r + cy)
        }
        path.close()
        return path
    }

    fun angle(lunar: Int): Double = lunar * TITHI

    fun binAngle(bin: Int): Double = bin * PI / 4.0

    fun glyphRadius(size: Float): Float = size * 0.4f

    fun positiveRemainder(x: Double, m: Double): Double {
        val r = x % m
        // Kotlin's % keeps the dividend's sign, so a negative remainder is shifted into [0, m).
        return if (r < 0.0) r + m else r
    }

    /** [semiAxis] of the terminator ellipse, its signed [x] extent, and the lit [side] (+1 or -1). */
    data class Terminator(val semiAxis: Float, val x: Float, val side: Float)
}
