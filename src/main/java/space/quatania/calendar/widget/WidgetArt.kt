package space.quatania.calendar.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import space.quatania.calendar.R
import space.quatania.calendar.moon.MoonColors
import space.quatania.calendar.moon.MoonMath
import space.quatania.calendar.moon.MoonRaster
import space.quatania.calendar.moon.SplitMix64

/**
 * The widget's artwork: the lapis sky, the moon, the stars, the gold mount and the Tibetan
 * numeral, drawn into bitmaps at the device's pixel scale. Every measure is in dp and turns on
 * [FaceEnv.scale].
 */
object WidgetArt {

    private var serifFace: Typeface? = null
    private var tibetanFace: Typeface? = null
    private val faceLock = Any()

    /** Source Serif 4, resolved once from the bundled variable font. */
    private fun serif(context: Context): Typeface = synchronized(faceLock) {
        // Cached across calls under the lock; the first context to ask supplies the font.
        serifFace ?: context.resources.getFont(R.font.source_serif_4_roman).also { serifFace = it }
    }

    /** Noto Serif Tibetan, resolved once; used for the day's numeral. */
    private fun tibetan(context: Context): Typeface = synchronized(faceLock) {
        tibetanFace ?: context.resources.getFont(R.font.noto_serif_tibetan).also { tibetanFace = it }
    }

    // ── windows ─────────────────────────────────────────────────────────────────────────────

    /**
     * The serif numeral at [size] in [color] and variable-font [weight], rasterised once into a
     * bitmap. [descent] leaves room below the baseline.
     */
    fun numeral(
        env: FaceEnv, text: String, size: Float, weight: Int, color: Int, descent: Float,
    ): Art {
        val s = env.scale
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = serif(env.context)
            textSize = size * s
            fontVariationSettings = "'wght' $weight, 'opsz' 32"
            // Tabular figures keep every digit the same advance.
            fontFeatureSettings = "tnum"
            this.color = color
        }
        // Carry the advance, with the glyph's own ink pulled back to the pen when it overhangs left.
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        // A negative ink left means the glyph overhangs the pen to the left; start pulls that
        // overhang into the bitmap.
        val start = min(bounds.left, 0)
        // Width covers the larger of the advance and the ink's right edge, plus 1 px of padding on
        // each side.
        val width = ceil(max(paint.measureText(text), bounds.right.toFloat()) - start + 2).toInt()
        // bounds.top is negative above the baseline, so this puts the top of the ink at y = 1.
        // Example: top = -30 gives baseline 31.
        val baseline = 1f - bounds.top
        val image = Bitmap.createBitmap(
            max(1, width), max(1, ceil(baseline + descent * s).toInt()), Bitmap.Config.ARGB_8888,
        )
        Canvas(image).drawText(text, 1f - start, baseline, paint)
        // Sizes are reported back in dp by dividing the pixel size by the scale.
        return Art(image, image.width / s, image.height / s)
    }

    /**
     * The small card's whole face, cut to the launcher's corner ([FaceEnv.corner]). With no [day]
     * it shows the sky and a plain lapis roundel.
     */
    fun smallGround(
        env: FaceEnv, w: Float, h: Float, day: WidgetDay?, g: SmallGeometry,
    ): Bitmap {
        val s = env.scale
        // Rounded up, so the bitmap always covers the full dp size.
        val image = Bitmap.createBitmap(px(w, s), px(h, s), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image).also { it.scale(s, s) }
        val bounds = RectF(0f, 0f, w, h)
        val layer = canvas.saveLayer(null, null)   // off-screen, so the cutout below is real alpha
        // With no day, the sky glow is lit as for lunar day 30.
        val lit = lit(day?.lunar ?: 30)
        sky(canvas, bounds, lit, g.moonX, g.moonY)
        if (day != null) {
            stars(canvas, day.lunar, w, h, g.moonX, g.moonY, g.moonDiameter, g.clear)
            mount(canvas, RectF(bounds).apply { inset(g.archInset, g.archInset) }, 0.4f, g.archBottomRadius,
                Tier.of(day), withAlpha(CREAM, 0.3f), nightLotus(env), env.high)
            moon(canvas, env, g.moonX, g.moonY, g.moonDiameter, day.lunar, day.eclipseBody)
            tibetanNumeral(canvas, env, day.numeral, 22f, w - SmallGeometry.MARGIN, g.moonY, Paint.Align.RIGHT)
        } else {
            lapisGlyph(canvas, 33f, 33f, 34f, env.high)
        }
        // Shape last, so everything drawn above is clipped to the card too.
        canvas.cutOutside(roundRect(bounds, env.corner))
        canvas.restoreToCount(layer)
        return image
    }

    /**
     * One window: sky, stars, moon and numeral cut to an arch with [bottomRadius] corners, then
     * the mount stroked over the cut edge. Padded by [WINDOW_MARGIN] on every side.
     */
    fun window(env: FaceEnv, w: Float, h: Float, day: WidgetDay, bottomRadius: Float): Bitmap {
        val s = env.scale
        val pad = WINDOW_MARGIN
        val image = Bitmap.createBitmap(px(w + 2 * pad, s), px(h + 2 * pad, s), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image).also { it.scale(s, s) }
        // Shift by the margin so all the art below works in 0..w, 0..h.
        canvas.translate(pad, pad)
        val bounds = RectF(0f, 0f, w, h)
        val g = WindowGeometry(w, h)
        val cx = w / 2f
        val layer = canvas.saveLayer(null, null)
        sky(canvas, bounds, lit(day.lunar), cx, g.moonY)
        stars(canvas, day.lunar, w, h, cx, g.moonY, g.moonDiameter, listOf(g.caption))
        moon(canvas, env, cx, g.moonY, g.moonDiameter, day.lunar, day.eclipseBody)
        tibetanNumeral(canvas, env, day.numeral, g.numeralSize, cx, g.caption.centerY(), Paint.Align.CENTER)
        canvas.cutOutside(archPath(bounds, 1f, bottomRadius, 0f))
        canvas.restoreToCount(layer)
        // The rim is drawn over the cut edge, and only on a dark face.
        val rim = if (env.dark) withAlpha(CREAM, if (env.high) 0.55f else 0.3f) else null
        // Drawn after the layer is restored, so these strokes are not clipped by the cut. The
        // lotus band at inset -3 with a 1.5 dp stroke reaches 3.75 dp outside the arch, inside the
        // 4 dp [WINDOW_MARGIN].
        mount(canvas, bounds, 1f, bottomRadius, Tier.of(day), rim, pageLotus(env), env.high)
        return image
    }

    // ── the floating glyph ───────────────────────────────────────────────────────────────────

    /**
     * The floating phase glyph as three square white masks at device scale, for the caller to tint:
     *
     * - [GlyphMasks.disc] — the filled disc.
     * - [GlyphMasks.lit] — the lit part from [MoonMath.glyphLitPath]; null when there is none.
     * - [GlyphMasks.rim] — the outline, kept inside the bitmap.
     */
    fun glyph(env: FaceEnv, size: Float, lunar: Int): GlyphMasks {
        val s = env.scale
        // At least 4 px, so the glyph masks are never degenerate.
        val px = max(4, ceil(size * s).toInt())
        val radius = MoonMath.glyphRadius(px.toFloat())
        val c = px / 2f
        val opaque = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        val disc = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        Canvas(disc).drawCircle(c, c, radius, opaque)
        val path = MoonMath.glyphLitPath(MoonMath.angle(lunar), RectF(0f, 0f, px.toFloat(), px.toFloat()), MoonMath.GLYPH_CRESCENT_FLOOR * s)
        val lit = path?.let {
            Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
                .also { bm -> Canvas(bm).drawPath(it, opaque) }
        }
        val rim = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val stroke = (if (env.high) 1f else 0.75f) * s
        // The same paint filled the disc and lit masks, so it may only switch to stroke after
        // those are drawn.
        opaque.style = Paint.Style.STROKE
        opaque.strokeWidth = stroke
        // The stroke's outer edge would be radius + stroke, but the radius is capped so that edge
        // never passes c. Example: 24 px and a 1.5 px stroke cap it at 11.25.
        Canvas(rim).drawCircle(c, c, min(radius + stroke / 2f, c - stroke / 2f), opaque)
        return GlyphMasks(disc, lit, rim)
    }

    // ── the pieces ──────────────────────────────────────────────────────────────────────────

    /** The night sky: a lapis gradient, then a moonglow centred on ([cx], [cy]). */
    private fun sky(c: Canvas, r: RectF, lit: Double, cx: Float, cy: Float) {
        val lapis = MoonColors.lapisDark
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = LinearGradient(
            0f, r.top, 0f, r.bottom,
            intArrayOf(lapis.top.opaque(), lapis.mid.opaque(), lapis.low.opaque()),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP,
        )
        c.drawRect(r, p)

        val glow = MoonColors.moonglowRgb(lit, true)
        val g = Color.rgb(glow.r.toFloat(), glow.g.toFloat(), glow.b.toFloat())
        p.shader = RadialGradient(
            cx, cy, 0.7f * max(r.width(), r.height()),
            intArrayOf(g, withAlpha(g, 0.55f), withAlpha(g, 0f)), floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP,
        )
        c.drawRect(r, p)
    }

    /**
     * A seeded star field, thinned as the moon fills: up to 40 candidates, none near the moon and
     * none inside the [clear] panels.
     */
    private fun stars(
        c: Canvas, lunar: Int, width: Float, height: Float, cx: Float, cy: Float, moonD: Float,
        clear: List<RectF>,
    ) {
        val k = lit(lunar)
        // Density is the face area in dp² over 2000, held to 6..28.
        val density = (width * height / 2000f).coerceIn(6f, 28f)
        // Example: a 140 × 140 dp face gives density 9.8; at half lit that is 9.8 × 0.25 ≈ 2
        // stars, and a fully lit moon gives none.
        val count = (density * (1 - k) * (1 - k)).roundToInt()
        if (count <= 0) return
        val gap = 0.68f * moonD
        val rng = SplitMix64(lunar * 0x9E3779B9L + 0x53544152L)   // "STAR"
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        var a = 0
        var placed = 0
        // At most 40 attempts, so when many candidates fall near the moon or in a panel, fewer
        // than count stars are placed.
        while (placed < count && a < 40) {
            // Each attempt draws all four values before any rejection, so every attempt consumes
            // the same amount of the sequence and a given lunar day always yields the same field.
            a++
            val x = (0.05 + rng.nextUnit() * 0.9).toFloat() * width
            val y = (0.04 + rng.nextUnit() * 0.90).toFloat() * height
            val dia = (0.6 + rng.nextUnit() * 0.8).toFloat()
            val al = (0.25 + rng.nextUnit() * 0.35).toFloat()
            if (hypot(x - cx, y - cy) <= gap) continue
            // Panels are copied before growing by 3 dp on each side, so the caller's rects are not
            // changed.
            if (clear.any { w -> RectF(w).apply { inset(-3f, -3f) }.contains(x, y) }) continue
            p.color = withAlpha(CREAM, al)
            c.drawCircle(x, y, dia / 2, p)
            placed++
        }
    }

    /**
     * The moon disc with its halo; a gold ring for a solar eclipse, a red tint for a lunar one, and
     * a faint outline when almost nothing is lit.
     */
    private fun moon(c: Canvas, env: FaceEnv, cx: Float, cy: Float, d: Float, lunar: Int, eclipseBody: String?) {
        val angle = MoonMath.angle(lunar)
        val lit = MoonMath.litFraction(angle)
        halo(c, cx, cy, d, lit)
        val solar = eclipseBody == "solar"
        if (solar) {
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1.5f
                color = GOLD
                if (!env.high) setShadowLayer(3f, 0f, 0f, withAlpha(GOLD, 0.9f))
            }
            // The radius grows by half the 1.5 dp stroke, so the ring's inner edge meets the disc
            // edge.
            c.drawCircle(cx, cy, (d + 1.5f) / 2f, ring)
        }
        val size = max(8, (env.scale * d).roundToInt())
        val pixels = MoonRaster.renderPixels(
            MoonRaster.Scene(angle), size, MoonColors.moonglowRgb(lit, true), env.albedo,
        )
        // When no pixels come back the disc is skipped, but the halo and any eclipse ring are
        // still drawn.
        if (pixels != null) {
            val image = MoonRaster.bitmap(pixels, size)
            val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            if (eclipseBody == "lunar") {
                // Keeps red and scales green by 0.72 and blue by 0.58, reddening the disc for a
                // lunar eclipse.
                val matrix = ColorMatrix().apply { setScale(1f, 0.72f, 0.58f, 1f) }
                p.colorFilter = ColorMatrixColorFilter(matrix)
            }
            val r = d / 2f
            c.drawBitmap(image, null, RectF(cx - r, cy - r, cx + r, cy + r), p)
            // The raster is only a temporary source for this draw.
            image.recycle()
        }
        if (lit < 0.12 && !solar) {
            val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 0.75f
                // Alpha falls from 0.28 at nothing lit to 0.06 at 12% lit.
                color = withAlpha(CREAM, ((1.0 - lit / 0.12) * 0.22 + 0.06).toFloat())
            }
            // Pulled in by half the 0.75 dp stroke, so the outline lies inside the disc.
            c.drawCircle(cx, cy, d / 2f - 0.375f, outline)
        }
    }

    /** The glow around the moon, out to 1.9 × its radius, with alphas from [MoonRaster.haloAlpha]. */
    private fun halo(c: Canvas, cx: Float, cy: Float, d: Float, lit: Double) {
        if (lit <= 0.001) return
        val radius = (d / 2f * MoonRaster.HALO_REACH).toFloat()
        val colors = IntArray(10)
        val stops = FloatArray(10)
        // The first stop sits at the centre with the alpha of the disc edge (k = 1.0), and the
        // loop's first stop repeats it at 1/1.9 ≈ 0.53, so the glow is flat inside the disc.
        colors[0] = withAlpha(CREAM, MoonRaster.haloAlpha(1.0, lit).toFloat())
        stops[0] = 0f
        for (i in 0 until 9) {
            // k runs from 1.0 to 1.9 in steps of 0.1125, and each stop is k/1.9, so the stops rise
            // strictly to 1.0 at the halo's edge.
            val k = (MoonRaster.HALO_REACH - 1.0) * i / 8.0 + 1.0
            colors[i + 1] = withAlpha(CREAM, MoonRaster.haloAlpha(k, lit).toFloat())
            stops[i + 1] = (k / MoonRaster.HALO_REACH).toFloat()
        }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(cx, cy, radius, colors, stops, Shader.TileMode.CLAMP)
        }
        c.drawCircle(cx, cy, radius, p)
    }

    /** Opaque black, the paint colour under a gradient shader. */
    private const val OPAQUE = 0xFF000000.toInt()

    /** The pale cream of stars, rims and halo. */
    private const val CREAM = 0xFFF3ECE0.toInt()

    /** The flat gold of the numeral, the eclipse ring and the high-contrast mount. */
    private const val GOLD = 0xFFD8B46A.toInt()

    /**
     * The day's Tibetan numeral; [align] is RIGHT for the small card, CENTER in the window. Gold
     * gradient unless [FaceEnv.high], flat gold then. Centred on [cy] by the digits' own ink box.
     */
    private fun tibetanNumeral(
        c: Canvas, env: FaceEnv, text: String, size: Float, x: Float, cy: Float, align: Paint.Align,
    ) {
        if (text.isEmpty()) return
        val s = env.scale
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = tibetan(env.context)
            textSize = size * s
            textAlign = align
            color = GOLD
        }
        val box = Rect()
        p.getTextBounds(text, 0, text.length, box)
        val adv = p.measureText(text)
        val ax = x * s
        // (top + bottom) / 2 is the ink's centre relative to the baseline, so subtracting it
        // centres the digits' ink on cy rather than the font's line box.
        val ay = cy * s - (box.top + box.bottom) / 2f
        if (!env.high) {
            // The gradient must span the drawn text, whose left edge depends on the alignment.
            val lo = when (align) {
                Paint.Align.RIGHT -> ax - adv
                Paint.Align.CENTER -> ax - adv / 2f
                else -> ax
            }
            p.shader = LinearGradient(
                lo, ay + box.top, lo + adv, ay + box.bottom,
                MoonColors.goldDark.map { it.opaque() }.toIntArray(), MoonColors.goldAt, Shader.TileMode.CLAMP,
            )
        }
        // Draw in device pixels, so the text is laid out at its real pixel size.
        c.save()
        // The canvas is already scaled by s, and ax, ay and textSize are in device pixels, so undo
        // that scale for this draw only.
        val inv = 1f / s
        c.scale(inv, inv)
        c.drawText(text, ax, ay, p)
        c.restore()
    }

    /**
     * The mount around an arch: an optional [rim], a gold line on any day above [Tier.Ordinary],
     * and on festival days an outer [lotus] band. [high] uses flat gold instead of the gradient.
     */
    private fun mount(
        c: Canvas, r: RectF, crown: Float, bottomR: Float, tier: Tier, rim: Int?, lotus: Int, high: Boolean,
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        rim?.let {
            p.color = it
            p.strokeWidth = if (high) 1f else 0.5f
            c.drawPath(archPath(r, crown, bottomR, 0.5f), p)
        }
        if (tier != Tier.Ordinary) {
            p.strokeWidth = if (high) 1f else 0.75f
            if (high) p.color = GOLD
            else {
                // Paint alpha multiplies the shader's output, so the base colour must be fully
                // opaque for the gradient to show at full strength.
                p.color = OPAQUE
                p.shader = LinearGradient(
                    r.left, r.top, r.right, r.bottom,
                    MoonColors.goldDark.map { it.opaque() }.toIntArray(), MoonColors.goldAt,
                    Shader.TileMode.CLAMP,
                )
            }
            c.drawPath(archPath(r, crown, bottomR, 3f), p)
            // Clear the shader here, or the festival lotus band below would be painted with the
            // gold gradient instead of its flat colour.
            p.shader = null
        }
        if (tier == Tier.Festival) {
            p.color = lotus
            p.strokeWidth = if (high) 1.5f else 1f
            c.drawPath(archPath(r, crown, bottomR, -3f), p)
        }
    }

    /** The phaseless glyph: a lapis disc with a pale outline. */
    private fun lapisGlyph(canvas: Canvas, cx: Float, cy: Float, sizeDp: Float, high: Boolean) {
        val radius = MoonMath.glyphRadius(sizeDp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = MoonColors.lapisDark.mid.opaque()
        }
        canvas.drawCircle(cx, cy, radius, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = if (high) 1f else 0.75f
        p.color = withAlpha(CREAM, if (high) 0.45f else 0.25f)
        canvas.drawCircle(cx, cy, radius + p.strokeWidth / 2, p)
    }

    /** A rounded rectangle path with equal corner [radius]. */
    private fun roundRect(r: RectF, radius: Float): Path = Path().apply {
        addRoundRect(r, radius, radius, Path.Direction.CW)
    }

    /**
     * An arch inside [r] shrunk by [inset]: a half-ellipse top rising `crownK × half-width`
     * (at most half the height), straight sides, and bottom corners of [bottomR] less the inset,
     * limited to what fits under the crown.
     */
    private fun archPath(r: RectF, crownK: Float, bottomR: Float, inset: Float): Path {
        val b = RectF(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset)
        val path = Path()
        if (b.width() <= 0f || b.height() <= 0f) return path
        val half = b.width() / 2
        val rise = min(crownK * half, b.height() / 2)
        // Bottom corners shrink with the inset so nested outlines stay concentric. They are capped
        // at half the width and half the height left under the crown. Example: 100 × 120 with
        // crownK 1 gives rise 50 and a cap of 35.
        val br = if (bottomR > 0f) min(max(bottomR - inset, 0f), min(half, (b.height() - rise) / 2)) else 0f
        path.moveTo(b.left, b.top + rise)
        // A sweep of 180° from 180° runs over the top of the ellipse in y-down coordinates.
        path.arcTo(RectF(b.left, b.top, b.right, b.top + 2 * rise), 180f, 180f, false)
        path.lineTo(b.right, b.bottom - br)
        if (br > 0f) path.arcTo(RectF(b.right - 2 * br, b.bottom - 2 * br, b.right, b.bottom), 0f, 90f, false)
        path.lineTo(b.left + br, b.bottom)
        if (br > 0f) path.arcTo(RectF(b.left, b.bottom - 2 * br, b.left + 2 * br, b.bottom), 90f, 90f, false)
        path.close()
        return path
    }

    /** Clears every pixel outside [shape] to transparent on the current layer. */
    private fun Canvas.cutOutside(shape: Path) {
        // Inverse winding fills everything outside the shape, and CLEAR sets those pixels to zero
        // alpha on the current layer only.
        val outside = Path(shape).apply { fillType = Path.FillType.INVERSE_WINDING }
        drawPath(outside, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        })
    }

    // ── plumbing ────────────────────────────────────────────────────────────────────────────

    /** dp → px, rounded up, at least 1. */
    private fun px(dp: Float, scale: Float): Int = max(1, ceil(dp * scale).toInt())

    /** [color] with its alpha replaced by [alpha] (clamped to 0..1). */
    private fun withAlpha(color: Int, alpha: Float): Int {
        // Example: 0.55 × 255 = 140.25 rounds to alpha 140.
        val a = (alpha.coerceIn(0f, 1f) * 255).roundToInt()
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    /** The festival lotus band on the small card. */
    private fun nightLotus(env: FaceEnv): Int =
        (if (env.high) 0xF7A6C5 else MoonColors.NIGHT_LOTUS).opaque()

    /** The festival lotus band in the window, by theme and contrast. */
    private fun pageLotus(env: FaceEnv): Int = when {
        env.dark && env.high -> 0xF7A6C5
        env.dark -> 0xD9789C
        env.high -> 0x8A1A47
        else -> 0xB4235A
    }.opaque()

    private fun lit(lunar: Int): Double = MoonMath.litFraction(MoonMath.angle(lunar))

    /**
     * Forces the alpha byte to FF, so bare RGB literals like 0xF7A6C5 become opaque colours.
     */
    private fun Int.opaque(): Int = 0xFF000000.toInt() or (this and 0x00FFFFFF)

    /** A rendered [bitmap] and its size in dp. */
    class Art(val bitmap: Bitmap, val width: Float, val height: Float)

    /**
     * The floating phase glyph's pixel masks — see [WidgetArt.glyph]. All three are square, at the
     * same device-pixel size; the glyph's centre is the bitmap's centre.
     */
    class GlyphMasks(val disc: Bitmap, val lit: Bitmap?, val rim: Bitmap)

    /** The padding in dp around a window's bitmap on every side. */
    const val WINDOW_MARGIN = 4f
}
