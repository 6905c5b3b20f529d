/*
 * Animates a swipe offset back to zero over 220 milliseconds, undoing a drag that did not change
 * the day.
 */
package space.quatania.calendar.ui.day

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Ease the offset back to 0.
 */
suspend fun returnToCenter(slide: Animatable<Float, AnimationVector1D>) {
    slide.animateTo(0f, tween(220))
}
