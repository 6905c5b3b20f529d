package space.quatania.calendar.ui.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.TextUnit

/** One run of a line: Latin text with a span style, or Tibetan text with its own size and color. */
sealed interface LineRun {
    data class Latin(val text: String, val span: SpanStyle) : LineRun
    /**
     * Tibetan runs carry their size and color directly instead of a span style.
     */
    data class Tibetan(val text: String, val size: TextUnit, val color: Color) : LineRun
}
