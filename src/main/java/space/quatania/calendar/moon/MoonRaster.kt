package space.quatania.calendar.moon

import android.graphics.Bitmap
import java.nio.IntBuffer
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Software renderer for the moon disk: per-pixel phase lighting over an albedo map, the lunar
 * eclipse shadow, the solar eclipse light behind the disk, and an optional occluder mask
 * ([Output.MASK]). The output is dithered 8-bit, premultiplied ARGB.
 */
object MoonRaster {

    /** Darkest albedo the disk is painted with; the map spans [ALBEDO_FLOOR]..1. */
    const val ALBEDO_FLOOR = 0.76f
    const val HIGHLAND_ALBEDO = 0.72f

    /** Reach of the sky halo, in disk radii from the center. */
    const val HALO_REACH = 1.9

    /** Umbra radius of the lunar eclipse shadow, in disk radii. */
    private const val UMBRA = 2.65f
    /** Outer edge of the penumbra, in disk radii. */
    private const val PENUMBRA = 4.6f
    /** Fraction of the unlit sky colour that lifts the lit side. */
    private const val TERMINATOR_FILL = 0.4f

    /** Earthshine tint. */
    private const val ASH_R = 0.36f
    private const val ASH_G = 0.42f
    private const val ASH_B = 0.55f

    /** Sunlight tint on the lit side. */
    private const val CONCH_R = 0.957f
    private const val CONCH_G = 0.925f
    private const val CONCH_B = 0.878f

    /** Colour of the eclipse umbra. */
    private const val COPPER_R = 0.62f
    private const val COPPER_G = 0.25f
    private const val COPPER_B = 0.14f

    /** 4×4 ordered-dither thresholds, centred in each step. */
    private val BAYER = floatArrayOf(0f, 8f, 2f, 10f, 12f, 4f, 14f, 6f, 3f, 11f, 1f, 9f, 15f, 7f, 13f, 5f)
        .let { order -> FloatArray(16) { (order[it] + 0.5f) / 16f } }

    enum class Eclipse {
        LUNAR_TOTAL, LUNAR_PARTIAL, LUNAR_PENUMBRAL,
        SOLAR_TOTAL, SOLAR_ANNULAR, SOLAR_PARTIAL,
        ;
        val isSolar: Boolean get() = this == SOLAR_TOTAL || this == SOLAR_ANNULAR || this == SOLAR_PARTIAL
    }

    /** Maps (body, kind) to an [Eclipse]; an unknown body gives null. */
    fun eclipse(body: String?, kind: String?): Eclipse? = when (body) {
        "lunar" -> when (kind) {
            "total" -> Eclipse.LUNAR_TOTAL
            "penumbral" -> Eclipse.LUNAR_PENUMBRAL
            else -> Eclipse.LUNAR_PARTIAL
        }
        "solar" -> when (kind) {
            "total" -> Eclipse.SOLAR_TOTAL
            "annular" -> Eclipse.SOLAR_ANNULAR
            else -> Eclipse.SOLAR_PARTIAL
        }
        else -> null
    }

    /** How much larger than the disk the render box is, to leave room for the solar eclipse light. */
    fun boxFactor(eclipse: Eclipse?): Double =
        when (eclipse) {
            // Box factor 1.7 is for the offset sun and 1.6 for the corona or ring; other cases use
            // the bare disk.
            Eclipse.SOLAR_PARTIAL -> 1.7
            Eclipse.SOLAR_TOTAL, Eclipse.SOLAR_ANNULAR -> 1.6
            else -> 1.0
        }

    /** Gain of the unlit side for illuminated fraction [k]: a smoothstep from 0.62 to 1 over k in 0.3..0.8. */
    fun unlitGain(k: Double): Float {
        // Example: k = 0 gives 0.62; k = 0.55 gives t = 0.5, so 0.81.
        val t = ((k - 0.3) / 0.5).coerceIn(0.0, 1.0)
        return (0.38 * t * t * (3.0 - 2.0 * t) + 0.62).toFloat()
    }

    /** Sky halo opacity at distance [r] (disk radii) for illuminated fraction [k]; zero inside the disk
     *  and beyond [HALO_REACH]. */
    fun haloAlpha(r: Double, k: Double): Double {
        if (r < 1.0 || r >= HALO_REACH || k <= 0.0) return 0.0
        // At k = 1 and r = 1 the halo opacity is 0.21; it fades smoothly to 0 between 1.35 and
        // HALO_REACH.
        val t = ((r - 1.35) / (HALO_REACH - 1.35)).coerceIn(0.0, 1.0)
        return 0.21 * k.pow(1.5) * exp(-3.2 * (r - 1.0)) * (1.0 - t * t * (3.0 - 2.0 * t))
    }

    /** What the pass produces: the full disk, or the occluder alone. */
    enum class Output { FULL, MASK }

    data class Rgb(val r: Double, val g: Double, val b: Double)

    /** [angle] is the phase angle (0 = new, π = full); [librationX]/[librationY] in radians; [eclipse] null = none;
     *  [progress] is the eclipse amount in 0..1. */
    data class Scene(
        val angle: Double,
        val librationX: Double = 0.0,
        val librationY: Double = 0.0,
        val eclipse: Eclipse? = null,
        val progress: Double = 1.0,
    )

    /**
     * Renders the disk into a bitmap, painting the rows in parallel bands of coroutines.
     * Returns null when [pixels] is below 8.
     */
    suspend fun render(
        scene: Scene,
        pixels: Int,
        sky: Rgb,
        albedo: MoonAlbedo?,
        output: Output = Output.FULL,
        bands: Int = 4,
    ): Bitmap? {
        val pass = prepare(scene, pixels, sky, albedo, output) ?: return null
        /**
         * At least one band and no more than one per 16 rows. Sizes 8..15 give pixels/16 = 0,
         * hence the second clamp. Example: 100 px, 4 bands gives rows 0–25, 25–50, 50–75, 75–100.
         */
        val chunks = bands.coerceAtLeast(1).coerceAtMost(pixels / 16).coerceAtLeast(1)
        coroutineScope {
            for (b in 0 until chunks) {
                val lo = pixels * b / chunks
                val hi = pixels * (b + 1) / chunks
                // Bands write disjoint rows of the shared buffer and only read the geometry and
                // frame.
                launch {
                    var row = lo
                    while (row < hi) {
                        ensureActive() // stop between row blocks once cancelled
                        val end = minOf(row + 16, hi)
                        paint(pass, row, end)
                        row = end
                    }
                }
            }
        }
        return bitmap(pass.buffer, pixels)
    }

    /** The synchronous variant of [render]: paints all rows on the calling thread and returns the buffer. */
    fun renderPixels(
        scene: Scene,
        pixels: Int,
        sky: Rgb,
        albedo: MoonAlbedo?,
        output: Output = Output.FULL,
    ): IntArray? {
        val pass = prepare(scene, pixels, sky, albedo, output) ?: return null
        paint(pass, 0, pixels)
        return pass.buffer
    }

    fun bitmap(buffer: IntArray, pixels: Int): Bitmap =
        Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888).also {
            // The buffer must hold at least pixels² ints. Pixels are copied raw, so the byte order
            // comes from pack.
            it.copyPixelsFromBuffer(IntBuffer.wrap(buffer, 0, pixels * pixels))
        }

    private fun prepare(
        scene: Scene,
        pixels: Int,
        sky: Rgb,
        albedo: MoonAlbedo?,
        output: Output,
    ): Pass? {
        // Null albedo falls back to MoonAlbedo.grain. The level is picked for the disk's diameter,
        // pixels/box.
        if (pixels < 8) return null
        val box = boxFactor(scene.eclipse)
        val map = (albedo ?: MoonAlbedo.grain).level((pixels / box).toInt())
        return Pass(
            geometry = Geometry.cached(pixels, box, map.width, map.height),
            map = map,
            frame = Frame(scene, sky, output, lunarNormalise = albedo != null),
            buffer = IntArray(pixels * pixels),
        )
    }

    /** The per-pass constants that do not depend on the pixel. */
    private class Frame(scene: Scene, sky: Rgb, output: Output, lunarNormalise: Boolean) {
        val skyR = sky.r.toFloat()
        val skyG = sky.g.toFloat()
        val skyB = sky.b.toFloat()
        val eclipse = scene.eclipse
        val progress = scene.progress.coerceIn(0.0, 1.0).toFloat()
        val mask = output == Output.MASK
        /**
         * 1.3888888 is 1/0.72, so a sample at HIGHLAND_ALBEDO already reaches full brightness. The
         * grain map keeps scale 1.
         */
        val albedoScale = if (lunarNormalise) 1.3888888f else 1f
        val sinE: Float
        val cosE: Float
        val lit: Boolean
        val unlitGain: Float

        init {
            // During a solar eclipse the disk is seen unlit, so the phase angle is ignored.
            val solar = scene.eclipse?.isSolar == true
            val angle = if (solar) 0.0 else scene.angle
            sinE = sin(angle).toFloat()
            cosE = cos(angle).toFloat()
            lit = !solar
            unlitGain = MoonRaster.unlitGain((1.0 - cos(angle)) / 2.0)
        }

        // Libration as texture offsets, clamped to ±0.12 rad.
        val du = scene.librationX.coerceIn(-0.12, 0.12) / (2.0 * PI)
        val dv = scene.librationY.coerceIn(-0.12, 0.12) / PI
        /**
         * 0.07 at angle 0 and 0 at angle π; below 0.03 (cos E < −0.143) the texture shortcut in
         * paint applies.
         */
        val earthshine = (cosE + 1f) * 0.07f / 2f
        val shadowY = when (eclipse) {
            // Shadow centres in disk radii at progress 1. Total: 1.25 + 1 = 2.25 < UMBRA, so the
            // whole disk is in the umbra. Partial: at 2.65 the umbra edge crosses the disk centre.
            // Penumbral: the nearest limb is at 2.95, past the umbra's soft edge (2.73) but inside
            // PENUMBRA.
            Eclipse.LUNAR_TOTAL -> 1.25f
            Eclipse.LUNAR_PARTIAL -> UMBRA
            Eclipse.LUNAR_PENUMBRAL -> 3.95f
            else -> 0f
        }
        /**
         * The shadow slides in from x = −3.85 at progress 0 to x = 0 at progress 1.
         */
        val shadowX = -3.8500001f * (1f - progress)
        val copperGain = when (scene.eclipse) {
            Eclipse.LUNAR_TOTAL -> 0.35f
            else -> 0.2f
        }
    }

    /** The per-pixel quantities that depend only on the pixel size, the box and the map size:
     *  normals, coverage, texel positions and the covered span of each row. */
    private class Geometry private constructor(
        val pixels: Int,
        box: Double,
        mapWidth: Int,
        mapHeight: Int,
    ) {
        val center = pixels / 2f
        /**
         * The 1.2 px pulls the disk in so its feathered edge (radius + 1.2 px) ends at the box
         * edge. Example: 200 px, box 1 gives radius 98.8.
         */
        val radius = center / box.toFloat() - 1.2f
        val nx = FloatArray(pixels * pixels)
        val ny = FloatArray(pixels * pixels)
        val nz = FloatArray(pixels * pixels)
        val alpha = FloatArray(pixels * pixels)
        val fractionX = FloatArray(pixels * pixels)
        val fractionY = FloatArray(pixels * pixels)
        val texelX = IntArray(pixels * pixels)
        val texelY = IntArray(pixels * pixels)
        /** The covered columns of each row, [spanFrom, spanTo). */
        val spanFrom = IntArray(pixels)
        val spanTo = IntArray(pixels)

        init {
            val feather = 1.2f / radius // ≈1.2 px at the border, whatever the size
            for (y in 0 until pixels) {
                var from = pixels
                var to = -1
                for (x in 0 until pixels) {
                    val i = y * pixels + x
                    val px = (x + 0.5f - center) / radius
                    val py = (center - y - 0.5f) / radius
                    val r = sqrt(px * px + py * py)
                    alpha[i] = 1f - smooth(1f - feather, 1f + feather, r)
                    if (alpha[i] > 0f) {
                        from = minOf(from, x)
                        to = x
                    }
                    // 0.995 keeps nZ at about 0.1 on the rim instead of 0.
                    val inv = if (r > 0.995f) 0.995f / r else 1f // keep the rim normals just inside the sphere
                    val nX = px * inv
                    val nY = py * inv
                    val nZ = sqrt((1f - nX * nX - nY * nY).coerceAtLeast(0f))
                    nx[i] = nX
                    ny[i] = nY
                    nz[i] = nZ
                    // nZ ≥ 0 keeps atan2 within ±π/2, so the visible face samples u in 0.25..0.75
                    // of the map.
                    val u = atan2(nX, nZ) / (2 * PI) + 0.5
                    val v = 0.5 - asin(nY.coerceIn(-1f, 1f)) / PI
                    val su = u * mapWidth - 0.5
                    val sv = v * mapHeight - 0.5
                    val fu = floor(su)
                    val fv = floor(sv)
                    // su ≥ −0.5, so fu ≥ −1 and adding mapWidth keeps the modulo non-negative.
                    texelX[i] = (fu.toInt() + mapWidth) % mapWidth
                    texelY[i] = fv.toInt()
                    fractionX[i] = (su - fu).toFloat()
                    fractionY[i] = (sv - fv).toFloat()
                }
                // Rows with no coverage keep span 0..0 and paint nothing.
                if (to >= from) {
                    spanFrom[y] = from
                    spanTo[y] = to + 1
                }
            }
        }

        companion object {
            // Most recently used first, at most three entries.
            private val cache = ArrayList<Pair<Key, Geometry>>(4)

            fun cached(pixels: Int, box: Double, mapWidth: Int, mapHeight: Int): Geometry {
                // Box is keyed in hundredths, so 1.6 and 1.7 stay distinct.
                val key = Key(pixels, (100.0 * box).roundToInt(), mapWidth, mapHeight)
                // Building happens under the lock, so concurrent callers of the same size wait for
                // one build.
                synchronized(cache) {
                    val at = cache.indexOfFirst { it.first == key }
                    if (at >= 0) {
                        cache.add(0, cache.removeAt(at))
                        return cache.first().second
                    }
                    val built = Geometry(pixels, box, mapWidth, mapHeight)
                    cache.add(0, key to built)
                    if (cache.size > 3) cache.removeAt(cache.size - 1)
                    return built
                }
            }

            private data class Key(val pixels: Int, val box: Int, val mapWidth: Int, val mapHeight: Int)
        }
    }

    private class Pass(
        val geometry: Geometry,
        val map: MoonAlbedo.Level,
        val frame: Frame,
        val buffer: IntArray,
    )

    /** Paints rows [rowLo, rowHi) of the pass into its buffer. */
    private fun paint(pass: Pass, rowLo: Int, rowHi: Int) {
        val s = pass.geometry
        val m = pass.map
        val f = pass.frame
        val buffer = pass.buffer
        val pixels = s.pixels
        val w = m.width
        val h = m.height
        // The libration offset, split once into whole texels and a fraction.
        val fu0 = f.du * w
        val fv0 = f.dv * h
        val iu0 = floor(fu0).toInt()
        val iv0 = floor(fv0).toInt()
        val tu0 = (fu0 - iu0).toFloat()
        val tv0 = (fv0 - iv0).toFloat()
        val sinE = f.sinE
        val cosE = f.cosE
        val lit = f.lit
        val unlitR = f.skyR * f.unlitGain
        val unlitG = f.skyG * f.unlitGain
        val unlitB = f.skyB * f.unlitGain
        val fillR = unlitR * TERMINATOR_FILL
        val fillG = unlitG * TERMINATOR_FILL
        val fillB = unlitB * TERMINATOR_FILL
        val albedoScale = f.albedoScale
        val earthshine = f.earthshine
        val eclipse = f.eclipse
        val lunar = eclipse != null && !eclipse.isSolar
        val solar = eclipse != null && eclipse.isSolar
        val mask = f.mask
        val shadowX = f.shadowX
        val shadowY = f.shadowY
        val copperGain = f.copperGain
        // With almost no earthshine the far side needs no texture lookup.
        val faintEarthshine = f.earthshine < 0.03f
        val nxA = s.nx
        val nyA = s.ny
        val nzA = s.nz
        val txA = s.texelX
        val tyA = s.texelY
        val fxA = s.fractionX
        val fyA = s.fractionY
        val alphaA = s.alpha
        val texels = m.texels
        for (y in rowLo until rowHi) {
            val bayerRow = (y and 3) shl 2
            val x0: Int
            val x1: Int
            // Solar light extends past the disk, so every column is painted, not just the covered
            // span.
            if (solar) {
                x0 = 0
                x1 = pixels
            } else {
                x0 = s.spanFrom[y]
                x1 = s.spanTo[y]
            }
            for (x in x0 until x1) {
                val i = y * pixels + x
                val coverage = alphaA[i]
                val dither = BAYER[bayerRow + (x and 3)]
                val light = floatArrayOf(0f, 0f, 0f, 0f)
                if (solar && coverage < 1f) solarLight(s, x, y, f, light)
                if (coverage <= 0f) {
                    buffer[i] = pack(light[0], light[1], light[2], light[3], dither)
                    continue
                }
                val nX = nxA[i]
                val nY = nyA[i]
                val nZ = nzA[i]
                // N·L with the light at angle E in the x–z plane. Angle 0 gives −nZ, so the whole
                // visible side faces away from the light; angle π gives +nZ and a fully lit face.
                // This matches unlitGain, which gets k = 0 at angle 0.
                val lamN = nX * sinE - nZ * cosE // N·L
                val albedo =
                    if (lit && faintEarthshine && lamN < -0.037399996f) 0.88f else {
                        // Bilinear sample, wrapping in x and clamped in y.
                        var fracX = fxA[i] + tu0
                        var fracY = fyA[i] + tv0
                        var ix = txA[i] + iu0
                        var iy = tyA[i] + iv0
                        if (fracX >= 1f) {
                            fracX -= 1f
                            ix++
                        }
                        if (fracY >= 1f) {
                            fracY -= 1f
                            iy++
                        }
                        if (ix >= w) {
                            ix -= w
                        } else if (ix < 0) {
                            ix += w
                        }
                        var ix1 = ix + 1
                        if (ix1 == w) ix1 = 0
                        // texelY can be −1 at the top edge. Clamping to h − 2 with fracY = 1 reads
                        // the last row, so row1 stays in bounds.
                        if (iy < 0) {
                            fracY = 0f
                            iy = 0
                        } else if (iy > h - 2) {
                            iy = h - 2
                            fracY = 1f
                        }
                        val row0 = iy * w
                        val row1 = row0 + w
                        val p00 = texels[row0 + ix]
                        val top = p00 + (texels[row0 + ix1] - p00) * fracX
                        val p01 = texels[row1 + ix]
                        val bottom = p01 + (texels[row1 + ix1] - p01) * fracX
                        ALBEDO_FLOOR + (1f - ALBEDO_FLOOR) * minOf((top + (bottom - top) * fracY) * albedoScale, 1f)
                    }
                val direct: Float
                val litFraction: Float
                if (lit) {
                    // Lommel–Seeliger-style term: light on the view axis (lamN = nZ = 1) gives
                    // 1.6·0.5 + 0.2 = 1.0. The 0.0001 keeps the division finite where both are 0.
                    direct = if (lamN > 0f) minOf(1f, 1.6f * lamN / (lamN + nZ + 0.0001f) + 0.2f * lamN) else 0f
                    // Smoothstep over a 0.08-wide N·L window starting at −0.03. It is shifted by
                    // albedo, so brighter texels light up slightly earlier.
                    val t = ((lamN + (albedo - 0.92f) * 0.08f - (-0.03f)) * 12.5f).coerceIn(0f, 1f)
                    litFraction = (3f - t * 2f) * (t * t)
                } else {
                    litFraction = 0f
                    direct = 0f
                }
                val unlitFraction = 1f - litFraction
                val earth = earthshine * unlitFraction * albedo
                val rim = 1f - nZ
                val sunlit = direct * albedo * litFraction
                val limb = 0.035f * rim * rim * rim * unlitFraction
                // Floor keeps the lit side at least 40 % of the unlit sky colour, so the
                // terminator never dips below the sky.
                var sunR = maxOf(sunlit * CONCH_R, fillR * litFraction)
                var sunG = maxOf(CONCH_G * sunlit, fillG * litFraction)
                var sunB = maxOf(CONCH_B * sunlit, fillB * litFraction)
                val shadowDistance: Float
                val umbra: Float
                if (lunar) {
                    val dx = nX - shadowX
                    val dy = nY - shadowY
                    shadowDistance = sqrt(dx * dx + dy * dy)
                    val edge = shadowDistance - UMBRA
                    // Penumbral dimming, then the umbra's own soft edge.
                    val t = (edge / (PENUMBRA - UMBRA)).coerceIn(0f, 1f)
                    // Sunlight is dimmed from 0.55 at the umbra edge to 1 at the penumbra edge.
                    val dim = 0.45f * t * t * (3f - t * 2f) + 0.55f
                    sunB = dim * sunB
                    // The umbra ramps from 0 to 1 across ±0.08 radii around UMBRA.
                    val u = ((edge + 0.08f) / 0.16f).coerceIn(0f, 1f)
                    umbra = 1f - u * u * (3f - u * 2f)
                    sunG *= dim
                    sunR *= dim
                } else {
                    umbra = 0f
                    shadowDistance = 0f
                }
                if (mask) {
                    // Mask keeps at least 12 % of coverage even in darkness, and the umbra removes
                    // up to 80 % of the sunlit part.
                    val v = coverage * (minOf(sunlit, 1f) * (1f - umbra * 0.8f) * 0.88f + 0.12f)
                    buffer[i] = pack(v, v, v, v, dither)
                } else {
                    var r = unlitR * unlitFraction + sunR + ASH_R * earth + limb
                    var g = unlitG * unlitFraction + sunG + ASH_G * earth + limb
                    var b = unlitB * unlitFraction + sunB + earth * ASH_B + limb
                    if (umbra > 0f) {
                        // Copper brightens toward the shadow edge: 0.6 × albedo × gain at the
                        // centre, 1.0 × at distance UMBRA.
                        val copper = albedo * copperGain * (shadowDistance * 0.4f / UMBRA + 0.6f)
                        r += (r * 0.06f + COPPER_R * copper - r) * umbra
                        g += (g * 0.06f + COPPER_G * copper - g) * umbra
                        b += (0.06f * b + copper * COPPER_B - b) * umbra
                    }
                    val outR = minOf(r, 1f)
                    val outG = minOf(g, 1f)
                    val outB = minOf(b, 1f)
                    buffer[i] = if (solar) {
                        // The eclipse light shows through the feathered rim.
                        val behind = 1f - coverage
                        pack(
                            outR * coverage + light[0] * behind,
                            outG * coverage + light[1] * behind,
                            outB * coverage + light[2] * behind,
                            coverage + light[3] * behind,
                            dither,
                        )
                    } else {
                        pack(outR * coverage, outG * coverage, outB * coverage, coverage, dither)
                    }
                }
            }
        }
    }

    /** The light of the eclipsed sun behind the disk at pixel ([x], [y]), premultiplied RGBA into [out]. */
    private fun solarLight(s: Geometry, x: Int, y: Int, f: Frame, out: FloatArray) {
        val ux = (x + 0.5f - s.center) / s.radius
        val uy = (s.center - y - 0.5f) / s.radius
        val radius = sqrt(ux * ux + uy * uy)
        val feather = 1.2f / s.radius
        val p = f.progress
        val red: Float
        val green: Float
        val blue: Float
        when (f.eclipse) {
            Eclipse.SOLAR_PARTIAL -> {
                // The sun's disk, offset from the moon, with a narrow glow around it.
                val dx = ux - 0.6f
                val dy = uy - 0.15f
                val d = sqrt(dx * dx + dy * dy)
                val disk = 1f - smooth(1f - feather, feather + 1f, d)
                val glow = if (d > 1f) exp((d - 1f) * -14f) * 0.18f * (1f - smooth(1.05f, 1.1f, d)) else 0f
                val v = ((sqrt(maxOf(0f, 1f - d * d)) * 0.22f + 0.78f) * disk + glow * (1f - disk)) * p
                red = v
                green = v * 0.84f
                blue = 0.52f * v
            }
            Eclipse.SOLAR_TOTAL -> {
                // The corona: falls off with distance, modulated around the disk.
                val r = maxOf(radius, 1f)
                val angle = atan2(uy, ux)
                val fade = 1f - smooth(1.4f, 1.58f, r)
                val v = exp((r - 1f) * -6f) * 0.5f * (sin(angle * 11f) * 0.25f + 0.75f) * fade * p
                red = v
                green = 0.93f * v
                blue = v * 0.8f
            }
            Eclipse.SOLAR_ANNULAR -> {
                // The ring of the sun around the disk, with a glow outside it.
                val glow = if (radius > 1.06f) exp((radius - 1.06f) * -16f) * 0.22f else 0f
                // A sun disk of radius 1.06 behind the moon: only the 0.06-radius ring outside the
                // moon shows.
                val v = (1f - smooth(1.06f - feather, feather + 1.06f, radius) + glow) * p
                red = v
                green = 0.82f * v
                blue = v * 0.46f
            }
            else -> {
                out[0] = 0f
                out[1] = 0f
                out[2] = 0f
                out[3] = 0f
                return
            }
        }
        // Alpha is the brightest channel, capped at 1, so the light stays valid premultiplied
        // colour.
        val a = minOf(1f, maxOf(red, maxOf(green, blue)))
        out[0] = minOf(red, a)
        out[1] = minOf(green, a)
        out[2] = minOf(blue, a)
        out[3] = a
    }

    private fun smooth(edge0: Float, edge1: Float, x: Float): Float {
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /** Packs premultiplied colour with ordered dither; channels are clamped to the stored alpha.
     *  Red goes in the low byte, so the little-endian buffer reads as RGBA. */
    private fun pack(r: Float, g: Float, b: Float, alpha: Float, dither: Float): Int {
        // Alpha is rounded while colour uses the dither offset. Capping colour at alpha keeps the
        // premultiplied value valid.
        val a = (alpha * 255f + 0.5f).coerceIn(0f, 255f).toInt()
        val red = minOf((r * 255f + dither).coerceIn(0f, 255f).toInt(), a)
        val green = minOf((g * 255f + dither).coerceIn(0f, 255f).toInt(), a)
        val blue = minOf((b * 255f + dither).coerceIn(0f, 255f).toInt(), a)
        return (a shl 24) or (blue shl 16) or (green shl 8) or red
    }
}
