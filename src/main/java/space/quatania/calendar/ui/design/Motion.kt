package space.quatania.calendar.ui.design

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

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
