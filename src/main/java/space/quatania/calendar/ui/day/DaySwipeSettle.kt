package space.quatania.calendar.ui.day

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import space.quatania.calendar.core.DayVM
import space.quatania.calendar.ui.design.Haptic
import space.quatania.calendar.ui.design.Haptics

/**
 * Settle the slide in the swipe's direction once it is past [threshold],
 * set [enterFrom] for the incoming day, play a tick and step to the next
 * or previous day; a slide under [threshold] springs back to 0.
 */
suspend fun settleSwipe(
    slide: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    still: Boolean,
    haptics: Haptics,
    step: (String) -> Unit,
    day: DayVM,
    width: MutableState<Float>,
    enterFrom: MutableState<Float>,
) {
    // A slide of exactly ±threshold is not past it and springs back; only strictly beyond it steps
    // the day.
    val slid = slide.value
    when {
        slid < -threshold -> {
            // With still set, the exit animation is skipped and the day steps at once. A leftward
            // (negative) slide goes to the next day.
            if (!still) slide.animateTo(-width.value, tween(180))
            // The incoming day starts a third of a width away, e.g. width 1080 gives 360.
            enterFrom.value = width.value / 3f
            haptics.play(Haptic.Tick)
            step(day.next.iso)
        }

        slid > threshold -> {
            if (!still) slide.animateTo(width.value, tween(180))
            enterFrom.value = -width.value / 3f
            haptics.play(Haptic.Tick)
            step(day.prev.iso)
        }

        else -> slide.animateTo(0f, tween(220))
    }
}
