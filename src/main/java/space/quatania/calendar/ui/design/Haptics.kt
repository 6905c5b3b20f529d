/*
 * Turns each Haptic gesture into a platform feedback constant and fires it on the held view; Bell
 * and Settle choose their constant by API level.
 */
package space.quatania.calendar.ui.design

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Plays [Haptic] gestures through `View.performHapticFeedback`.
 */
class Haptics(private val view: View) {
    fun play(h: Haptic) {
        view.performHapticFeedback(
            when (h) {
                Haptic.Tick -> HapticFeedbackConstants.CLOCK_TICK
                // CONFIRM and GESTURE_END exist only from API 30, so older devices fall back to
                // KEYBOARD_TAP and CONTEXT_CLICK.
                Haptic.Bell -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    HapticFeedbackConstants.CONFIRM
                } else {
                    HapticFeedbackConstants.KEYBOARD_TAP
                }
                Haptic.GreatBell -> HapticFeedbackConstants.LONG_PRESS
                Haptic.Settle -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    HapticFeedbackConstants.GESTURE_END
                } else {
                    HapticFeedbackConstants.CONTEXT_CLICK
                }
            },
        )
    }
}
