package space.quatania.calendar.ui.day

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Shift the offset by a drag delta, snapping rather than animating.
 */
suspend fun nudgeSwipe(
    slide: Animatable<Float, AnimationVector1D>,
    amount: Float,
) = slide.snapTo(slide.value + amount)
