/*
 * Holds the moon palette as 0xRRGGBB ints and turns them into Compose Color values or
 * MoonRaster.Rgb doubles by masking each byte and dividing by 255. The dark flag picks between
 * paired light and dark variants; moonglowRgb blends linearly from the lapis mid stop toward
 * MOONGLOW, and moonglow converts that result to a Color.
 */
package space.quatania.calendar.moon

import androidx.compose.ui.graphics.Color

/**
 * The moon palette as 0xRRGGBB ints, with Compose and raster conversions.
 */
@Suppress("MagicNumber")
object MoonColors {
    // 0xRRGGBB
    const val MOONGLOW = 0x3A4A7A       // the colour [moonglowRgb] blends toward
    const val GOLD_ON_LAPIS = 0xD8B46A
    const val EARTHSHINE = 0x5C6B8C

    const val COPPER_LIGHT = 0xB4553A
    const val COPPER_DARK = 0xE08566
    const val CONCH = 0xF3ECE0
    const val NIGHT_LOTUS = 0xE48AAD
    const val LAPIS_TEXT = 0x9AA6C8

    /** top, mid, low gradient stops. */
    class Lapis(val top: Int, val mid: Int, val low: Int)

    val lapisLight = Lapis(0x0E1530, 0x16203F, 0x1E2A52)
    val lapisDark = Lapis(0x0A0F24, 0x111934, 0x172146)

    // Gold gradient colours, positioned by [goldAt].
    val goldLight = intArrayOf(0x8C6628, 0xB28A3E, 0xD8B46A, 0x9C7430)
    val goldDark = intArrayOf(0xA98240, 0xE0BE73, 0xF0D595, 0xB08A45)
    /**
     * Each offset pairs with the same index in goldLight or goldDark; goldStops sizes its array
     * from the gold list and indexes this one, so all three must keep the same length.
     */
    val goldAt = floatArrayOf(0f, 0.38f, 0.62f, 1f)

    fun lapis(dark: Boolean) = if (dark) lapisDark else lapisLight

    fun copper(dark: Boolean) = color(if (dark) COPPER_DARK else COPPER_LIGHT)

    fun goldStops(dark: Boolean): Array<Pair<Float, Color>> {
        val gold = if (dark) goldDark else goldLight
        return Array(gold.size) { i -> goldAt[i] to color(gold[i]) }
    }

    fun rgb(hex: Int) = MoonRaster.Rgb(
        ((hex shr 16) and 0xFF) / 255.0,
        ((hex shr 8) and 0xFF) / 255.0,
        (hex and 0xFF) / 255.0,
    )

    fun color(hex: Int, alpha: Float = 1f) = Color(
        ((hex shr 16) and 0xFF) / 255f,
        ((hex shr 8) and 0xFF) / 255f,
        (hex and 0xFF) / 255f,
        alpha,
    )

    fun moonglowRgb(k: Double, dark: Boolean): MoonRaster.Rgb {
        // From the lapis mid toward MOONGLOW, at most 60% of the way.
        val from = rgb(lapis(dark).mid)
        val to = rgb(MOONGLOW)
        // k is clamped to [0,1], so t runs from 0 to 0.6; for example k = 0.5 gives t = 0.3, 30%
        // of the way to MOONGLOW.
        val t = 0.6 * k.coerceIn(0.0, 1.0)
        return MoonRaster.Rgb(
            from.r + (to.r - from.r) * t,
            from.g + (to.g - from.g) * t,
            from.b + (to.b - from.b) * t,
        )
    }

    fun moonglow(k: Double, dark: Boolean): Color =
        moonglowRgb(k, dark).let { Color(it.r.toFloat(), it.g.toFloat(), it.b.toFloat()) }
}
