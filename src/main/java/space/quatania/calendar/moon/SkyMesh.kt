package space.quatania.calendar.moon

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * the sky gradient as a tiny [ImageBitmap] (33×65 grid, sampled at cell
 * centers j+0.5). Rebuilt only when the lit fraction, the Moon's screen y,
 * the theme, or the daylight dim changes.
 */
internal class SkyMesh {
    private var cached: ImageBitmap? = null
    private var key: MeshKey? = null

    fun image(k: Double, moonY: Float, dark: Boolean, dim: Float): ImageBitmap {
        val now = MeshKey(k, moonY, dark, dim)
        val cached = cached
        // Any change in a key field, however small, rebuilds the bitmap.
        if (cached != null && key == now) return cached
        return build(k, moonY, dark, dim).also {
            key = now
            this.cached = it
        }
    }

    private data class MeshKey(val k: Double, val moonY: Float, val dark: Boolean, val dim: Float)

    private fun build(k: Double, moonY: Float, dark: Boolean, dim: Float): ImageBitmap {
        val scheme = MoonColors.lapis(dark)
        val top = MoonColors.rgb(scheme.top)
        val mid = MoonColors.rgb(scheme.mid)
        val low = MoonColors.rgb(scheme.low)
        val glow = MoonColors.moonglowRgb(k, dark)
        /**
         * yMoon always lies between 0.45 and fy, so this clamp also keeps the column divisions off
         * zero.
         */
        val fy = moonY.toDouble().coerceIn(0.05, 0.95) // clamp: a mid sits between its stops
        val w = COLUMNS
        val h = ROWS
        val pixels = IntArray(w * h)
        for (i in 0 until w) {
            val fxx = (i + 0.5) / w
            // The middle column (i = 16) hits t = 1.
            val t = if (fxx <= 0.5) 2.0 * fxx else 2.0 * (1.0 - fxx) // triangle 0→1→0
            val t2 = t * t
            // Example: t = 0.5 gives 0.5 + 0.25 − 0.125 = 0.625, and t = 1 gives exactly 1.
            val wx = t + t2 - t2 * t // eases 0→1 toward the middle column
            val yMoon = 0.45 + (fy - 0.45) * wx // the pivot row follows the Moon toward the middle
            val g = doubleArrayOf(
                mid.r + (glow.r - mid.r) * wx,
                mid.g + (glow.g - mid.g) * wx,
                mid.b + (glow.b - mid.b) * wx,
            )
            for (j in 0 until h) {
                val fyy = (j + 0.5) / h
                val r = column(top.r, g[0], low.r, yMoon, fyy)
                val gr = column(top.g, g[1], low.g, yMoon, fyy)
                val b = column(top.b, g[2], low.b, yMoon, fyy)
                // opaque pixel; daylight dims every channel
                pixels[j * w + i] = (channel(r * dim) shl 16) or 0xFF000000.toInt() or
                    (channel(gr * dim) shl 8) or channel(b * dim)
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
    }

    /** one column: a cubic Hermite segment above and below the pivot row */
    private fun column(top: Double, g: Double, low: Double, yMoon: Double, fyy: Double): Double = if (fyy <= yMoon) {
        // Tangents are scaled by each segment's length, so both halves have slope (low − top) per
        // unit height at the pivot and meet without a crease.
        hermite(fyy / yMoon, top, g, g - top, (low - top) * yMoon)
    } else {
        hermite((fyy - yMoon) / (1.0 - yMoon), g, low, (low - top) * (1.0 - yMoon), low - g)
    }

    private fun hermite(t: Double, p1: Double, p2: Double, m1: Double, m2: Double): Double {
        val t2 = t * t
        val t3 = t2 * t
        return (2.0 * t3 - 3.0 * t2 + 1.0) * p1 +
            (t3 - 2.0 * t2 + t) * m1 +
            (-2.0 * t3 + 3.0 * t2) * p2 +
            (t3 - t2) * m2
    }

    /**
     * Rounds to nearest, so a clamped 0.5 becomes 128.
     */
    private fun channel(c: Double): Int = (c.coerceIn(0.0, 1.0) * 255.0 + 0.5).toInt()

    companion object {
        const val COLUMNS = 33
        const val ROWS = 65
    }
}
