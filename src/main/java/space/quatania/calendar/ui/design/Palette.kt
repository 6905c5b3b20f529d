package space.quatania.calendar.ui.design

import androidx.compose.runtime.Composable

/** Colors of the current composition. */
object Palette {
    val current: FbColors
        /**
         * A composable getter, so it can be read only inside composition.
         */
        @Composable get() = LocalFbColors.current
}
