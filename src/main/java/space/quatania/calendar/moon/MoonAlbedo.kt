package space.quatania.calendar.moon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException

/**
 * Lunar albedo as luminance data for CPU sampling.
 *
 * Two sources, each computed once:
 * - [Companion.bundled]: the bundled [ASSET], decoded.
 * - [grain]: a synthesized random field in a similar luminance range.
 *
 * [level] picks one of the box-averaged [levels] for a given disc size.
 */
@Suppress("TooManyFunctions")
class MoonAlbedo private constructor(base: Level) {

    /** full, half, quarter. */
    val levels: List<Level> = buildList {
        add(base)
        repeat(2) {
            val src = last()
            // Stops once a side is under 4, so every half is at least 2x2. A skipped pass leaves
            // last() unchanged, so any later pass skips too.
            if (src.width < 4 || src.height < 4) return@repeat
            // Odd sizes drop the last row or column: 5 wide gives 2.
            val w = src.width / 2
            val h = src.height / 2
            val out = FloatArray(w * h)
            val t = src.texels
            val sw = src.width
            repeat(h) { y ->
                repeat(w) { x ->
                    val sx = x shl 1
                    val sy = y shl 1
                    val i = sy * sw + sx
                    // 2x2 box average.
                    out[y * w + x] = (t[i] + t[i + 1] + t[i + sw] + t[i + sw + 1]) * 0.25f
                }
            }
            add(Level(w, h, out))
        }
    }

    /** [forDiameter] is the disc's diameter in pixels; returns the coarsest level whose half-width is still at least 0.8 of it. */
    fun level(forDiameter: Int): Level {
        var chosen = levels[0]
        for (i in 1 until levels.size) {
            val l = levels[i]
            // Widths shrink, so the last match is the coarsest. For diameter 300 on a 1024-wide
            // base, 256 ≥ 240 takes the half level and 128 fails. Level 0 is the fallback.
            if (l.width / 2 >= forDiameter * 0.8) chosen = l
        }
        return chosen
    }

    /** Row-major luminance texels, [width] x [height]. */
    class Level(val width: Int, val height: Int, val texels: FloatArray)

    companion object {
        /** `assets/`-relative path of the bundled map. */
        const val ASSET = "moon/moon-albedo.png"

        private var bundledMap: MoonAlbedo? = null
        @Volatile private var bundledDone = false
        private val lock = Any()

        /** null if the asset is missing or unreadable. Loaded once. */
        fun bundled(context: Context): MoonAlbedo? {
            // bundledDone is volatile and set after bundledMap, so a reader that sees true also
            // sees the map. A null result is cached too and is never retried.
            if (bundledDone) return bundledMap
            return synchronized(lock) {
                if (!bundledDone) {
                    bundledMap = load(context.applicationContext, ASSET)
                    bundledDone = true
                }
                bundledMap
            }
        }

        /**
         * Decodes [asset] to luminance in [0,1]; alpha is ignored.
         * null if it can't be read or is smaller than 2x2.
         */
        fun load(context: Context, asset: String): MoonAlbedo? {
            val opts = BitmapFactory.Options().apply {
                inScaled = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bmp = try {
                context.assets.open(asset).use { BitmapFactory.decodeStream(it, null, opts) }
            } catch (e: IOException) {
                null
            } ?: return null
            try {
                val w = bmp.width
                val h = bmp.height
                if (w < 2 || h < 2) return null
                val px = IntArray(w * h)
                bmp.getPixels(px, 0, w, 0, 0, w, h)
                val out = FloatArray(px.size)
                for (i in px.indices) {
                    val c = px[i]
                    // Integer Rec.601 weights (77/150/29, summing to 256), rounded.
                    val lum = ((c shr 16 and 0xFF) * 77 + (c shr 8 and 0xFF) * 150 + (c and 0xFF) * 29 + 128) shr 8
                    out[i] = lum / 255f
                }
                return MoonAlbedo(Level(w, h, out))
            } finally {
                bmp.recycle()
            }
        }

        val grain: MoonAlbedo by lazy {
            // A 256x128 grid of random values, bilinearly upscaled to 1024x512
            // and mapped into a narrow luminance band.
            val rng = SplitMix64(seed = 0x6D6F6F6E)
            val coarse = FloatArray(256 * 128) { rng.nextUnit().toFloat() }
            val fine = FloatArray(1024 * 512)
            for (y in 0 until 512) for (x in 0 until 1024) {
                val fx = x * 256f / 1024f
                val fy = y * 127f / 512f
                // fy tops out at 126.75. Capping iy at 126 keeps iy2 inside the 128 rows.
                val ix = fx.toInt(); val iy = minOf(fy.toInt(), 126)
                val tx = fx - ix; val ty = fy - iy
                // Columns wrap, so the left and right edges blend into each other. Rows do not
                // wrap.
                val ix2 = (ix + 1) % 256; val iy2 = iy + 1
                val top = coarse[iy shl 8 or ix] * (1 - tx) + coarse[iy shl 8 or ix2] * tx
                val bottom = coarse[iy2 shl 8 or ix] * (1 - tx) + coarse[iy2 shl 8 or ix2] * tx
                val v = top * (1 - ty) + bottom * ty
                // v in [0,1] maps to about 0.708 to 0.875.
                fine[y shl 10 or x] = (0.93f + 0.04f * v - MoonRaster.ALBEDO_FLOOR) / (1.00f - MoonRaster.ALBEDO_FLOOR)
            }
            MoonAlbedo(Level(1024, 512, fine))
        }
    }
}
