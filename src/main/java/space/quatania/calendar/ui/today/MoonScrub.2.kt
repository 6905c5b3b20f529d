package space.quatania.calendar.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import space.quatania.calendar.core.DayRowVM
import space.quatania.calendar.ui.design.FbTypes
import space.quatania.calendar.ui.design.LineRun
import space.quatania.calendar.ui.design.Palette
import space.quatania.calendar.ui.design.MixedLine
import space.quatania.calendar.ui.design.dotsHeld

/**
 * The scrub read-out: one pill, with its semantics cleared, showing
 * date · lunar day and Tibetan numeral · moon · lead observance in one line.
 */
@Composable
fun ScrubReadOut(day: DayRowVM, modifier: Modifier = Modifier) {
    val p = Palette.current
    val t = FbTypes
    val line = t.meta.span(p.ink1)
    val content = buildList {
        add(LineRun.Latin(
            dotsHeld(day.dateShort + " · " + day.lunar + " "),
            line,
        ))
        // The numeral is sized at 1.1 times the surrounding meta text.
        add(LineRun.Tibetan(
            day.numeral,
            (t.meta.size * 1.1f).sp,
            p.ink1,
            null,
        ))
        add(LineRun.Latin(
            dotsHeld(" · " + day.moon),
            line,
        ))
        // Only the first observance is shown; with none, its leading separator is left out as
        // well.
        val lead = day.observances.firstOrNull()
        if (lead != null) {
            add(LineRun.Latin(
                dotsHeld(" · "),
                line,
            ))
            // Festival titles use lotus ink, others ink1.
            add(LineRun.Latin(
                lead.title,
                t.nameSmall.span(if (lead.festival) p.lotus else p.ink1),
            ))
        }
    }
    // 50 percent corners give a pill shape
    val shape = RoundedCornerShape(50)
    MixedLine(
        content = content,
        style = t.meta.style(p.ink1).copy(textAlign = TextAlign.Center),
        modifier = modifier
            .padding(horizontal = 12.dp)
            .background(
                color = p.paper.copy(alpha = 0.92f),
                shape = shape,
            )
            .border(0.5.dp, p.rule, shape)
            .padding(horizontal = 16.dp, vertical = 9.dp)
            .clearAndSetSemantics { },
    )
}

/**
 * Lunar day (1–30) nearest to the given angle in radians; each tithi
 * spans 12° (2π / 30 radians).
 */
internal fun lunarNear(angle: Double): Int {
    // The divisor is 2π / 30, one 12° tithi in radians.
    val turn = angle / 0.20943951023931953
    // Kotlin's % keeps the dividend's sign, so negative angles leave 0 down to -29 here.
    val taken = turn.roundToInt() % 30
    // Maps 0 and negatives into 1–30: angle 0 gives 30, -0.21 rad rounds to -1 and gives 29, and
    // 2π rounds to 30 and gives 30.
    return if (taken <= 0) taken + 30 else taken
}

/** Number of tithis (12° arcs) between two angles in radians. */
internal fun tithis(from: Double, to: Double): Double =
    abs(to - from) / 0.20943951023931953
