/*
 * Draws Tibetan script beside Latin text in Compose. MixedLine builds one annotated string in
 * which Latin runs are styled spans and each Tibetan run becomes an inline placeholder. Each
 * placeholder is measured ahead of time so it has the run's width and a height of 0.72 of its font
 * size, and its content lays the text out again so the Tibetan baseline sits on the placeholder's
 * bottom edge. TibetanText sizes a standalone Tibetan string from its font size rather than from
 * the font's line metrics, and reports both baselines one em below the top.
 */
package space.quatania.calendar.ui.design

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun MixedLine(
    runs: List<LineRun>,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    val inlineContent = HashMap<String, InlineTextContent>()
    val annotated = buildAnnotatedString {
        runs.forEachIndexed { index, run ->
            when (run) {
                is LineRun.Latin -> withStyle(run.span) { append(run.text) }
                is LineRun.Tibetan -> {
                    // The id comes from the run's index, so two Tibetan runs with the same text
                    // still get separate entries.
                    val id = "tibetan-$index"
                    // run.text is passed as the alternate text that stands in for the placeholder,
                    // for example in the text's semantics.
                    appendInlineContent(id, run.text)
                    // Measure the Tibetan run's width
                    val tibStyle = TextStyle(
                        color = run.color,
                        fontSize = run.size,
                        fontFamily = Faces.tibetan,
                    )
                    val layout = measurer.measure(run.text, tibStyle)
                    val widthPx = layout.size.width
                    // Example: a 20 sp run at density 2 and font scale 1 gives 40 × 0.72 = 28.8
                    // px, whatever the font's own line height is.
                    val heightPx = with(density) { run.size.toPx() } * 0.72f

                    inlineContent[id] = InlineTextContent(
                        placeholder = Placeholder(
                            width = with(density) { widthPx.toSp() },
                            height = with(density) { heightPx.toSp() },
                            placeholderVerticalAlign = PlaceholderVerticalAlign.AboveBaseline,
                        ),
                    ) {
                        BasicText(
                            text = run.text,
                            style = tibStyle,
                            modifier = Modifier
                                .layout { measurable, _ ->
                                    val singleLine = measurable.measure(Constraints())
                                    val baseline = singleLine[FirstBaseline].let {
                                        // If the font reports no baseline, the full height is
                                        // used, so the text's bottom rests on the placeholder's
                                        // bottom.
                                        if (it == AlignmentLine.Unspecified) singleLine.height else it
                                    }
                                    val height = heightPx.roundToInt()
                                    layout(singleLine.width, height) {
                                        // Example: 28.8 px rounds to 29, and a baseline of 35
                                        // places the text at y = -6, so its baseline meets the
                                        // placeholder bottom. AboveBaseline aligns that bottom
                                        // with the line's baseline, and the taller ink extends
                                        // upward.
                                        singleLine.place(0, height - baseline)
                                    }
                                }
                                .clearAndSetSemantics {},
                        )
                    }
                }
            }
        }
    }
    BasicText(annotated, modifier = modifier, style = style, inlineContent = inlineContent)
}

@Composable
fun TibetanText(
    text: String,
    size: Float,
    color: Color,
    modifier: Modifier = Modifier,
) {
    BasicText(
        text = text,
        modifier = modifier.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            val baseline = placeable[FirstBaseline]
            if (baseline == AlignmentLine.Unspecified) {
                // With no baseline, the text keeps its measured size and position.
                layout(placeable.width, placeable.height) { placeable.place(0, 0) }
            } else {
                val aboveSp = size
                val belowSp = 0.30f * size
                // Example: size 20 at density 2 and font scale 1 gives abovePx 40 and belowPx 12
                // (6 sp), so the box is 52 px tall.
                val abovePx = aboveSp.sp.roundToPx()
                val belowPx = belowSp.sp.roundToPx()
                // Moves the glyphs up so their baseline lands abovePx from the top. The clamp
                // means they are never pushed down.
                val inkOffset = (baseline - abovePx).coerceAtLeast(0)
                // The height ignores placeable.height, so ink lower than belowPx below the
                // baseline is placed past the box's bottom edge.
                layout(placeable.width, abovePx + belowPx,
                    mapOf(FirstBaseline to abovePx, LastBaseline to abovePx)) {
                    placeable.place(0, -inkOffset)
                }
            }
        },
        style = TextStyle(color = color, fontSize = size.sp, fontFamily = Faces.tibetan),
    )
}
