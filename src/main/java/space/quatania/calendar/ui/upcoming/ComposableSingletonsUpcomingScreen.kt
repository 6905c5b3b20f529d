package space.quatania.calendar.ui.upcoming

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Kept as a property of an object, so every caller shares one lambda instance instead of creating
 * a new one per use.
 */
internal object ComposableSingletonsUpcomingScreen {
  /** A 28 dp spacer used as a list item. */
  val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(28.dp))
  }
}
