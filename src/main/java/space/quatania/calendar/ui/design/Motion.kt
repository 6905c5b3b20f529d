package space.quatania.calendar.ui.design

import android.provider.Settings
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

object Motion {
    /** cubic-bezier(0.22,0,0,1). */
    val lunation: Easing = CubicBezierEasing(0.22f, 0f, 0f, 1f)
    /** cubic-bezier(0.3,0,0.2,1). */
    val unveil: Easing = CubicBezierEasing(0.3f, 0f, 0.2f, 1f)
    /** cubic-bezier(0.3,0,0.25,1). */
    val umbra: Easing = CubicBezierEasing(0.3f, 0f, 0.25f, 1f)

    /** Lunation duration in milliseconds: grows with the distance in tithis, capped at 1.8 s. */
    fun lunationMillis(tithis: Double): Int =
        (1000 * (0.6 + 0.08 * tithis.coerceAtLeast(0.0)).coerceAtMost(1.8)).toInt()

    fun <T> quiet(): TweenSpec<T> = tween(450, easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f))
    fun <T> fade(): TweenSpec<T> = tween(200)
}

/** True when the system animator duration scale is set to zero. */
@Composable
fun reduceMotion(): Boolean {
    val context = LocalContext.current
    // Read once and remembered without keys, so a later change to the setting is not seen here; an
    // unset value counts as 1.
    return remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

/** Haptics bound to the composition's root view. */
@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    return remember(view) { Haptics(view) }
}
