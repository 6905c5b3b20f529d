@file:JvmName("MotionKt")

package space.quatania.calendar.ui.design

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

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
