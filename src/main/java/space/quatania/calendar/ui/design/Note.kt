package space.quatania.calendar.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/** A note in the italic note role, centred when [centered]. */
@Composable
fun Note(text: String, modifier: Modifier = Modifier, centered: Boolean = false) {
    RoleText(text, FbTypes.note, Palette.current.ink2, modifier, if (centered) TextAlign.Center else null)
}
