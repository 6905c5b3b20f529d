/*
 * Gathers from a Context what a widget face needs in dp: corner radius, capped density, night
 * mode, high contrast, hairline width, ink sets and text measurement. Text sizes follow a font
 * scale below 1 but ignore one above it: style() divides by fontScale to cancel the sp scaling,
 * while paint() multiplies by textScale directly, so measured and drawn text agree. The measuring
 * helpers go through paint() and a StaticLayout, turning pixels back into dp by density.
 */
package space.quatania.calendar.widget

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.ui.unit.sp
import androidx.glance.text.FontFamily
import androidx.glance.text.FontStyle
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import space.quatania.calendar.moon.MoonAlbedo

/**
 * Everything a face needs from its context: density, contrast, inks and
 * text measurement.
 */
class FaceEnv(val context: Context) {
    private val resources: Resources = context.resources
    val density: Float = resources.displayMetrics.density
    val corner: Float =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Turns the platform's widget corner radius from pixels into dp; older releases use
            // 16dp.
            resources.getDimension(android.R.dimen.system_app_widget_background_radius) / density
        } else {
            16f
        }
    /**
     * Density capped at 3, so a density of 3.5 yields 3.
     */
    val scale: Float = min(density, 3f)
    val dark: Boolean = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** Whether the system's high-contrast setting is on. */
    val high: Boolean = highContrast(context)

    /** The user's font scale; [textScale] caps it at 1 for text sizing. */
    private val fontScale: Float = resources.configuration.fontScale.takeIf { it > 0f } ?: 1f
    private val textScale: Float = min(fontScale, 1f)

    /** Thinnest rule in dp: at least one whole pixel, or 1dp under high contrast. */
    val hairline: Float
        get() = if (high) 1f else max(1f, (0.5f * density).roundToInt().toFloat()) / density

    /**
     * Built on first access and then reused, with the high-contrast flag fixed at construction.
     */
    val paper: PaperInks by lazy { PaperInks(high) }

    val lapis: LapisInks by lazy { LapisInks(high) }

    /**
     * Null when MoonAlbedo.bundled returns null, so callers must handle a missing albedo.
     */
    val albedo: MoonAlbedo? by lazy { MoonAlbedo.bundled(context) }

    /** Sized so the shown text follows a smaller font scale but never a larger one. */
    fun style(
        role: Role,
        color: ColorProvider,
        size: Float = role.size,
        align: TextAlign? = null,
    ): TextStyle =
        TextStyle(
            color = color,
            fontSize = (size * textScale / fontScale).sp,
            fontWeight = if (role.bold) FontWeight.Bold else null,
            fontStyle = if (role.italic) FontStyle.Italic else null,
            textAlign = align,
            fontFamily =
                when (role.family) {
                    Family.Serif -> FontFamily.Serif
                    Family.Sans -> FontFamily.SansSerif
                    Family.SansMedium -> SANS_MEDIUM
                },
        )

    fun shown(
        role: Role,
        text: String,
        locale: String,
    ): String =
        if (role.caps) {
            // Upper-cases by the given language tag's rules, so casing that differs by language
            // follows the locale.
            text.uppercase(Locale.forLanguageTag(locale))
        } else {
            text
        }

    /**
     * Measured at the role's real drawing size in pixels, returned in dp.
     */
    fun width(
        role: Role,
        text: String,
        size: Float = role.size,
    ): Float = paint(role, size).measureText(text) / density

    /** Height in dp of [text] wrapped within [width], counting at most [maxLines] lines. */
    fun height(
        role: Role,
        text: String,
        width: Float,
        size: Float = role.size,
        maxLines: Int = Int.MAX_VALUE,
    ): Float {
        if (text.isEmpty()) return 0f
        val layout = layout(role, text, width, size)
        // Index of the last counted line; a maxLines of 0 or less still counts the first line.
        val line = min(layout.lineCount, maxLines).coerceAtLeast(1) - 1
        // This bottom includes the font padding turned on in layout().
        return layout.getLineBottom(line) / density
    }

    fun lines(
        role: Role,
        text: String,
        width: Float,
        size: Float = role.size,
    ): Int {
        // Empty text gives 0 without building a layout.
        if (text.isEmpty()) return 0
        return layout(role, text, width, size).lineCount
    }

    /**
     * One line of tall and descending glyphs in a width wide enough not to wrap, giving a single
     * padded line height.
     */
    fun lineHeight(
        role: Role,
        size: Float = role.size,
    ): Float = height(role, "Hg", 10_000f, size)

    /** Size at which [text] fits [width]; never below [least] of the role's size. */
    fun fit(
        role: Role,
        text: String,
        width: Float,
        least: Float = 0.7f,
    ): Float {
        val natural = this.width(role, text)
        // Text that fits, or measures zero, keeps the full role size.
        if (natural <= width || natural <= 0f) return role.size
        // Shrinks in proportion with a 2% margin, floored at least: size 20, natural 120, width
        // 100 gives 16.33; width 60 gives 9.8, raised to 14.
        return max(role.size * least, role.size * width / natural * 0.98f)
    }

    private fun layout(
        role: Role,
        text: String,
        width: Float,
        size: Float,
    ): StaticLayout {
        // Whole pixels, rounded up and at least 1, so a zero or negative width still builds a
        // layout.
        val px = max(1, ceil(width * density).toInt())
        return StaticLayout.Builder
            .obtain(text, 0, text.length, paint(role, size), px)
            .setIncludePad(true)
            .build()
    }

    private fun paint(
        role: Role,
        size: Float,
    ): TextPaint {
        val style =
            when {
                role.bold && role.italic -> Typeface.BOLD_ITALIC
                role.bold -> Typeface.BOLD
                role.italic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
        // Pixel size is size × textScale × density: size 14, font scale 0.85 and density 3 give
        // 35.7px, matching style()'s 14 × 0.85 / 0.85 = 14sp once scaled by 0.85.
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface =
                when (role.family) {
                    Family.Serif -> Typeface.create(Typeface.SERIF, style)
                    Family.Sans -> Typeface.create(Typeface.SANS_SERIF, style)
                    // The medium sans ignores the bold and italic style.
                    Family.SansMedium -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
                }
            // the display density
            textSize = size * textScale * density
        }
    }

    private companion object {
        val SANS_MEDIUM = FontFamily("sans-serif-medium")

        fun highContrast(context: Context): Boolean {
            // The contrast reading exists only from API 34, so earlier releases report no high
            // contrast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
            val uiModeManager = context.getSystemService(UiModeManager::class.java) ?: return false
            return uiModeManager.contrast >= 0.5f
        }
    }
}
