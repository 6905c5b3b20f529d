/*
 * Draws a month's days as a 40dp rail of moon glyphs with festival or practice marks, and turns
 * taps and drags into day picks. The width is split evenly among the days, and indexAt maps a
 * pointer x back to a day index using the same inset and cell width, so touches match what is
 * drawn. The finger state holds the scrubbed index. Drag start and cell changes set it and call
 * onScrub, and drag end passes it to onPick. While it is set, a bubble shows that day and the ring
 * overlay is hidden. hapticFor picks the vibration strength for every tap and scrub step.
 */
package space.quatania.calendar.ui.month

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import space.quatania.calendar.core.DayRowVM
import space.quatania.calendar.core.MonthVM
import space.quatania.calendar.moon.MoonMath
import space.quatania.calendar.ui.design.Haptic
import space.quatania.calendar.ui.design.FbTypes
import space.quatania.calendar.ui.design.MoonGlyph
import space.quatania.calendar.ui.design.Palette
import space.quatania.calendar.ui.design.PracticeMark
import space.quatania.calendar.ui.design.PracticeMarkKind
import space.quatania.calendar.ui.design.rememberHaptics

/**
 * A horizontal strip of the month's days: each day shows its moon glyph
 * with a festival or practice mark under it, and the `ringed` day gets a
 * ring. A drag scrubs across the days with a floating bubble; a tap picks
 * a day.
 */
@Composable
fun MoonRail(
    month: MonthVM,
    ringed: String?,
    onScrub: (DayRowVM) -> Unit,
    onPick: (DayRowVM) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = Palette.current
    val haptics = rememberHaptics()
    val days = month.days
    // Keyed on month.id, so switching months creates fresh null state and an old index never
    // points into a different days list.
    val finger = remember(month.id) { mutableStateOf<Int?>(null) }

    // The glyph row is decorative; it is hidden from accessibility services.
    BoxWithConstraints(modifier.height(40.dp)
        .clearAndSetSemantics {}) {
        val pad = 10.dp
        // The width minus both pads is split over the day count, and coerceAtLeast(1) keeps the
        // division defined for an empty list. Example: 320dp wide with 30 days gives (320 - 20) /
        // 30 = 10dp per cell.
        val cell = (maxWidth - pad * 2) / days.size.coerceAtLeast(1)
        // The glyph follows the cell width but never exceeds 11dp: 10dp cells give 10dp glyphs,
        // and 14dp cells still give 11dp.
        val glyph = minOf(cell, 11.dp)
        val density = LocalDensity.current
        // Pointer offsets arrive in pixels, so indexAt gets the pad and cell width converted to
        // pixels.
        val insetPx = with(density) { pad.toPx() }
        val cellPx = with(density) { cell.toPx() }

        // A tap picks a day; a drag scrubs across the days and picks the one
        // under the finger when it is released.
        Box(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(50))
                .background(p.paperShade)
                .pointerInput(month.id, cellPx) {
                    // Both gesture handlers restart when month.id or the cell width changes, so they
                    // always index the current days list at the current width.
                    detectTapGestures(onTap = { offset ->
                        days.getOrNull(indexAt(insetPx, cellPx, days, offset.x))?.let {
                            // The haptic plays before onPick hands the day to the caller.
                            haptics.play(hapticFor(it))
                            onPick(it)
                        }
                    })
                }
                .pointerInput(month.id, cellPx) {
                    // Drag start sets finger at once, which raises the bubble and hides the ring
                    // on the next composition.
                    detectDragGestures(
                        onDragStart = { at ->
                            val i = indexAt(insetPx, cellPx, days, at.x)
                            finger.value = i
                            haptics.play(hapticFor(days[i]))
                            onScrub(days[i])
                        },
                        onDragEnd = {
                            finger.value?.let { onPick(days[it]) }
                            finger.value = null
                        },
                        onDragCancel = { finger.value = null },
                        onDrag = { change, _ ->
                            change.consume()
                            val i = indexAt(insetPx, cellPx, days, change.position.x)
                            if (i != finger.value) {
                                // Haptic and onScrub fire only when the finger crosses into a
                                // different cell, not on every move within one cell.
                                finger.value = i
                                haptics.play(hapticFor(days[i]))
                                onScrub(days[i])
                            }
                        },
                    )
                },
        ) {
            Row(Modifier.fillMaxSize().padding(horizontal = pad), Arrangement.Start,
                Alignment.CenterVertically) {
                days.forEach { d ->
                    // The day's glyph over its festival or practice mark.
                    Column(Modifier.width(cell).fillMaxHeight(),
                        Arrangement.Center, Alignment.CenterHorizontally) {
                        // The box is glyph + 6dp, the same size d the ring overlay uses, so the
                        // overlay glyph lands exactly on this one.
                        Box(Modifier.size(glyph + 6.dp),
                            contentAlignment = Alignment.Center) {
                            MoonGlyph(MoonMath.angle(d.lunar), glyph,
                                body = d.eclipse?.body)
                        }
                        Box(Modifier.height(5.dp),
                            contentAlignment = Alignment.Center) {
                            // Festival is checked first, so a day that is both shows the festival
                            // mark. A day with neither leaves the 5dp box empty, which keeps every
                            // glyph at the same height.
                            when {
                                d.festival -> PracticeMark(PracticeMarkKind.Festival, 4.dp)
                                d.marked -> PracticeMark(PracticeMarkKind.Practice, 4.dp)
                            }
                        }
                    }
                }
            }
        }

        // A bare 1.5dp ring around the ringed day's glyph, hidden while scrubbing.
        val ri = days.indexOfFirst { it.iso == ringed }
        // A null ringed value, or one matching no day's iso, gives -1 and draws no ring.
        if (ri >= 0 && finger.value == null) {
            val d = glyph + 6.dp
            // The Column centres the glyph box and 5dp mark row together, so this is the glyph
            // box's top. Example: an 11dp glyph gives d = 17dp and top = (40 - 22) / 2 = 9dp.
            val top = (40.dp - (5.dp + d)) / 2  // glyph+dot row center
            // Centres d in cell ri. Example: pad 10, cell 10, ri 3, d 16 gives 10 + 30 + 5 - 8 =
            // 37dp.
            val x = pad + cell * ri + cell / 2 - d / 2
            Canvas(Modifier.offset(x = x, y = top).size(d)) {
                // The filled circle covers the row's glyph beneath. The stroke radius is inset by
                // half its 1.5dp width so the ring stays inside the canvas.
                drawCircle(p.paperShade, size.minDimension / 2)
                drawCircle(p.lotus, size.minDimension / 2 - 0.75.dp.toPx(),
                    style = Stroke(1.5.dp.toPx()))
            }
            // The glyph is redrawn on top because the fill above hid the row's copy.
            Box(Modifier.offset(x = x, y = top).size(d),
                contentAlignment = Alignment.Center) {
                MoonGlyph(MoonMath.angle(days[ri].lunar), glyph,
                    body = days[ri].eclipse?.body)
            }
        }

        finger.value?.let { i ->
            val d = days[i]
            val bubble = 48.dp
            // The bubble is centred on the cell, then clamped to the rail. Example: i = 0, pad 10,
            // cell 10 gives 10 + 5 - 24 = -9dp, which is clamped to 0.
            val bubbleX = (pad + cell * i + cell / 2 - bubble / 2).coerceIn(0.dp, maxWidth - bubble)
            // The offset of -54dp and the height of 54dp put the bubble's bottom edge at the
            // rail's top, so it floats above the finger.
            Column(Modifier.offset(x = bubbleX, y = -bubble - 6.dp)
                .size(width = bubble, height = 6.dp + bubble)
                .shadow(4.dp, CircleShape)
                .clip(CircleShape)
                .background(p.paper)
                .border(0.5.dp, p.rule, CircleShape),
                Arrangement.Center, Alignment.CenterHorizontally) {
                MoonGlyph(MoonMath.angle(d.lunar), 26.dp, body = d.eclipse?.body)
                // The lunar day number turns lotus on marked days and ink1 otherwise.
                BasicText(d.lunar.toString(),
                    style = FbTypes.gridLunar.style(
                        if (d.marked) p.lotus else p.ink1))
            }
        }
    }
}

/**
 * Subtracts the inset, divides by the cell width, truncates and clamps, so touches in the padding
 * pick the first or last day. Example: pad 27.5px, cell 27.5px, x = 100 gives 72.5 / 27.5 = 2.6,
 * so index 2.
 */
private fun indexAt(pad: Float, cell: Float, days: List<DayRowVM>, x: Float) =
    ((x - pad) / cell).toInt().coerceIn(0, days.lastIndex)

/** Stronger day → stronger tap. A festival or an eclipse is a GreatBell;
 *  a marked day rings the softer Bell; any other day is a Tick. */
private fun hapticFor(d: DayRowVM) = when {
    // This branch is tested first, so a marked festival or eclipse day still gets GreatBell.
    d.festival || d.eclipse != null -> Haptic.GreatBell
    d.marked -> Haptic.Bell
    else -> Haptic.Tick
}
