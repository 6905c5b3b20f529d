/*
 * Builds the app's color set from two flags, dark mode and high contrast, and hands it to
 * composables through a composition local. FbTheme reads both flags, builds the colors with
 * fbColors once per flag pair and provides them; Palette.current reads them back. Each tone comes
 * from tone, which takes a light and a dark hex plus optional high-contrast overrides. Composables
 * outside FbTheme get the light, normal-contrast set.
 */
package space.quatania.calendar.ui.design

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import space.quatania.calendar.moon.MoonColors

/** Colors of the current composition. */
object Palette {
    val current: FbColors
        @Composable get() = LocalFbColors.current
}

/**
 * Unpacks a 0xRRGGBB int; alpha is given separately, not in the hex. For example, 0xB4235A gives
 * red 180/255 ≈ 0.706, green 35/255 ≈ 0.137 and blue 90/255 ≈ 0.353.
 */
internal fun rgb(hex: Int, alpha: Float = 1f): Color = Color(
    red = ((hex shr 16) and 0xFF) / 255f,
    green = ((hex shr 8) and 0xFF) / 255f,
    blue = (hex and 0xFF) / 255f,
    alpha = alpha,
)

/** Picks the tone for the mode and contrast level; the high-contrast values fall back to the normal ones. */
private fun tone(dark: Boolean, high: Boolean, light: Int, dk: Int, lightHi: Int? = null, darkHi: Int? = null): Color {
    val hex = when {
        // In dark mode the override applies only when high is set and darkHi was given. For ink3,
        // dark high gives 0xBDBDBD and dark normal gives 0x8E8E8E; paper has no override, so dark
        // high falls back to 0x111111.
        dark -> if (high && darkHi != null) darkHi else dk
        // Light mode reaches this branch only when high is set; a missing lightHi falls back to
        // light.
        high -> lightHi ?: light
        else -> light
    }
    return rgb(hex)
}

internal fun fbColors(dark: Boolean, high: Boolean): FbColors {
    // The lapis triple depends on the mode only, never on contrast; its order is top, mid, low.
    val lapis = if (dark) PaletteHex.lapisDark else PaletteHex.lapisLight
    return FbColors(
        dark = dark,
        high = high,
        paper = tone(dark, high, 0xFFFFFF, 0x111111),
        paperShade = tone(dark, high, 0xF4F4F4, 0x1E1E1E, 0xEBEBEB, 0x262626),
        ink1 = tone(dark, high, 0x111111, 0xF2F2F2, 0x000000, 0xFFFFFF),
        ink2 = tone(dark, high, 0x2D2D2D, 0xD4D4D4, 0x1F1F1F, 0xE6E6E6),
        ink3 = tone(dark, high, 0x666666, 0x8E8E8E, 0x4A4A4A, 0xBDBDBD),
        rule = tone(dark, high, 0xCCCCCC, 0x3A3A3A, 0x8C8C8C, 0x6B6B6B),
        ruleStrong = tone(dark, high, 0x111111, 0xF2F2F2, 0x000000, 0xFFFFFF),
        lotus = tone(dark, high, 0xB4235A, 0xD9789C, 0x8A1A47, 0xF7A6C5),
        lotusDeep = tone(dark, high, 0x8A1A47, 0xF7A6C5),
        onLotus = tone(dark, high, 0xFFFFFF, 0x111111),
        todayDisc = tone(dark, high, 0x111111, 0xF2F2F2, 0x000000, 0xFFFFFF),
        onTodayDisc = tone(dark, high, 0xFFFFFF, 0x111111),
        glyphLit = tone(dark, high, 0xFFFFFF, 0xE6E6E6, 0xFFFFFF, 0xFFFFFF),
        glyphShade = tone(dark, high, 0x8C8C8C, 0x3A3A3A, 0x1F1F1F, 0x2A2A2A),
        glyphRim = tone(dark, high, 0x111111, 0x8E8E8E, 0x000000, 0xBDBDBD),
        windowRim = if (dark) rgb(PaletteHex.CONCH, if (high) 0.55f else 0.30f) else rgb(PaletteHex.CONCH, 0f),
        nightLotus = tone(dark, high, PaletteHex.NIGHT_LOTUS, PaletteHex.NIGHT_LOTUS, 0xF7A6C5, 0xF7A6C5),
        copper = tone(dark, high, MoonColors.COPPER_LIGHT, MoonColors.COPPER_DARK),
        conch = rgb(PaletteHex.CONCH),
        lapisText = rgb(MoonColors.LAPIS_TEXT),
        earthshine = rgb(MoonColors.EARTHSHINE),
        goldOnLapis = rgb(MoonColors.GOLD_ON_LAPIS),
        lapisTop = rgb(lapis.first),
        lapisMid = rgb(lapis.second),
        lapisLow = rgb(lapis.third),
    )
}

/**
 * Provides [LocalFbColors] for the system dark theme and Android's contrast level.
 */
@Composable
fun FbTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val high = highContrast(LocalContext.current)
    // Keyed on both flags, so the set is rebuilt only when one of them changes.
    val colors = remember(dark, high) { fbColors(dark, high) }
    CompositionLocalProvider(LocalFbColors provides colors, content = content)
}

private fun highContrast(context: Context): Boolean {
    // The contrast reading is used only on API 34 and up; older devices always get normal
    // contrast.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
    val mode = context.getSystemService(UiModeManager::class.java) ?: return false
    // A contrast level of exactly 0.5 already counts as high.
    return mode.contrast >= 0.5f
}

/** The colors of the current composition; light, normal contrast by default. */
val LocalFbColors = staticCompositionLocalOf { fbColors(dark = false, high = false) }
