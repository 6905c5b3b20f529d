/*
 * Shows one day's page: it asks the core for the "day" call with the current locale and ISO date,
 * decodes the JSON reply into a DayVM, and lays out the night window, heading, eclipse notice,
 * observances, facts, notice and pagination. Three remembered values, dragOffset, enterFrom and
 * pageWidth, are shared by the drag detector, the graphics layer and the moon angle. A drag past a
 * quarter of the page width calls step with the neighbouring day's ISO date. When the new DayVM
 * arrives, the effect keyed on v.iso slides that page in from the side stored in enterFrom.
 */
package space.quatania.calendar.ui.day

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.put
import kotlin.math.abs
import space.quatania.calendar.R
import space.quatania.calendar.app.AppState
import space.quatania.calendar.core.DayStepVM
import space.quatania.calendar.core.DayVM
import space.quatania.calendar.core.EclipseVM
import space.quatania.calendar.core.FactVM
import space.quatania.calendar.core.ObservanceVM
import space.quatania.calendar.core.coreJson
import space.quatania.calendar.moon.MoonMath
import space.quatania.calendar.ui.design.FbTypes
import space.quatania.calendar.ui.design.Haptic
import space.quatania.calendar.ui.design.LineRun
import space.quatania.calendar.ui.design.Metric
import space.quatania.calendar.ui.design.Palette
import space.quatania.calendar.ui.design.LotusRule
import space.quatania.calendar.ui.design.MixedLine
import space.quatania.calendar.ui.design.Lozenge
import space.quatania.calendar.ui.design.Note
import space.quatania.calendar.ui.design.PrintedRule
import space.quatania.calendar.ui.design.RoleText
import space.quatania.calendar.ui.design.StrongRule
import space.quatania.calendar.ui.design.rememberHaptics
import space.quatania.calendar.ui.design.reduceMotion
import space.quatania.calendar.ui.more.appString
import space.quatania.calendar.ui.shell.TopBar
import space.quatania.calendar.ui.window.GoldNumeral
import space.quatania.calendar.ui.window.NightWindow
import space.quatania.calendar.ui.window.NightWindowGeometry
import space.quatania.calendar.ui.window.NightWindowStyle
import space.quatania.calendar.ui.window.WindowTier

/** Day view: the night window, heading, eclipse notice, observances, facts,
 *  notice and pagination for one date. A horizontal drag turns the page to
 *  the neighbouring day. */
@Composable
fun DayScreen(state: AppState, iso: String, step: (String) -> Unit, back: () -> Unit) {
    // A null locale stops the load effect early, so nothing is fetched until a locale is set.
    val locale by state.locale.collectAsStateWithLifecycle()
    // Generation is used only as an effect key, so a change reloads the same date and locale.
    val generation by state.generation.collectAsStateWithLifecycle()
    // Keeps the last decoded day while a newer one loads, so the previous page stays on screen
    // until its replacement decodes.
    var vm by remember { mutableStateOf<DayVM?>(null) }
    // The failure message is drawn only while no day has loaded yet. After that, a failure leaves
    // the old day showing and only re-runs the slide-in effect.
    var failure by remember { mutableStateOf<Throwable?>(null) }
    // Any change of these keys cancels the running load and starts a new one.
    LaunchedEffect(iso, locale, generation) {
        val l = locale ?: return@LaunchedEffect
        // A failed load shows its message instead of crashing the screen; a load cancelled by a
        // newer date, locale or generation is no failure.
        runCatching {
            // vm is replaced only if both the core call and the decode succeed. Either one
            // throwing goes to onFailure.
            vm = coreJson.decodeFromString(
                DayVM.serializer(),
                state.core.call("day") {
                    put("locale", l)
                    put("date", iso)
                }
            )
            // Clears an earlier failure so a later success is not shadowed by it.
            failure = null
        }.onFailure { if (it is CancellationException) throw it; failure = it }
    }
    val p = Palette.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val still = reduceMotion()
    // A plain local copy of the delegated vm, so the null check below smart-casts it for the rest
    // of the body.
    val v = vm
    Column(Modifier.fillMaxSize()) {
        // Back glyph at the start, running head centred.
        TopBar {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                BackButton(back, Modifier.align(Alignment.CenterStart))
                if (v != null) {
                    RoleText(v.title, FbTypes.runningHead, p.ink1,
                        Modifier.align(Alignment.Center), maxLines = 1)
                }
            }
        }
        // Before the first day loads, only the top bar with its back button is shown, plus the
        // failure text if there is one.
        if (v == null) {
            if (failure != null) {
                // A throwable with no message shows as empty text.
                RoleText(failure?.message ?: "", FbTypes.metaSmall, p.ink3,
                    Modifier
                        .fillMaxWidth()
                        .padding(40.dp),
                    TextAlign.Center)
            }
            return@Column
        }
        // Horizontal drag offset of the page; after a turn the new day
        // slides in from the offset stored in enterFrom.
        val dragOffset = remember { Animatable(0f) }
        val enterFrom = remember { mutableStateOf(0f) }
        // Starts at 1 and is kept at 1 or more, so the divisions by page width further down never
        // divide by zero.
        val pageWidth = remember { mutableStateOf(1f) }

        // Runs once for each newly shown day, and after each failed load, which brings a page
        // turned by a drag back in. enterFrom set to zero means the page was not turned by a
        // drag, so it appears in place.
        LaunchedEffect(v.iso, failure) {
            // With reduced motion, a turned page also appears in place, skipping the slide.
            if (enterFrom.value == 0f || still) {
                dragOffset.snapTo(0f)
                enterFrom.value = 0f
            } else {
                // For example, a left drag on a 400 px page stores 400, so the new day snaps to
                // +400 and slides to 0 over 280 ms, entering from the right.
                dragOffset.snapTo(enterFrom.value)
                dragOffset.animateTo(0f, tween(280))
                enterFrom.value = 0f
            }
        }

        Column(
            Modifier
                .fillMaxSize()
                .onSizeChanged { pageWidth.value = it.width.toFloat().coerceAtLeast(1f) }
                .pointerInput(v.iso) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val threshold = pageWidth.value / 4f
                            scope.launch {
                                val offset = dragOffset.value
                                // With a 400 px page, an offset of -120 selects next, +120 selects
                                // prev, and -60 selects nothing.
                                val target = when {
                                    offset <= -threshold -> v.next
                                    offset >= threshold -> v.prev
                                    else -> null
                                }
                                // A drag short of the threshold springs back without changing the
                                // day.
                                if (target == null) {
                                    dragOffset.animateTo(0f)
                                } else {
                                    haptics.play(Haptic.Tick)
                                    // The new page enters from the side opposite the exit,
                                    // continuing the motion of the drag.
                                    enterFrom.value =
                                        if (offset < 0f) pageWidth.value else -pageWidth.value
                                    // With reduced motion the page does not finish sliding out,
                                    // and the day changes at once.
                                    if (!still) {
                                        dragOffset.animateTo(
                                            if (offset < 0f) -pageWidth.value else pageWidth.value
                                        )
                                    }
                                    // animateTo suspends, so this runs after the exit slide ends.
                                    // The page then stays at about a full width off until the new
                                    // day loads and the effect above brings it in.
                                    step(target.iso)
                                }
                            }
                        },
                        onDragCancel = {
                            scope.launch { dragOffset.animateTo(0f) }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            scope.launch { dragOffset.snapTo(dragOffset.value + dragAmount) }
                        },
                    )
                }
                .graphicsLayer {
                    // Moves the whole page sideways with the finger, in pixels.
                    translationX = dragOffset.value
                    val progress = (abs(dragOffset.value) / pageWidth.value).coerceIn(0f, 1f)
                    // An offset of 200 on a 400 px page gives progress 0.5 and alpha 0.7. At a
                    // full width, alpha bottoms out at 0.4.
                    alpha = 1f - progress * 0.6f
                }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Metric.gutter)
                .padding(top = 8.dp, bottom = 28.dp)
        ) {
            // The moon turns with the drag, up to one tithi (12°) over a full page width, in the
            // opposite direction to the drag.
            DayWindow(v, -(dragOffset.value / pageWidth.value) * MoonMath.TITHI)
            Heading(v)
            // Each section below appears only when the day has content for it. Pagination is
            // always shown.
            v.eclipse?.let { EclipseNotice(it, Modifier.padding(top = Metric.blockGap)) }
            if (v.observances.isNotEmpty()) Articles(v.observances, Modifier.padding(top = Metric.blockGap))
            if (v.facts.isNotEmpty()) Facts(v.facts, Modifier.padding(top = Metric.blockGap))
            v.notice?.let { Note(it, Modifier.padding(top = 20.dp)) }
            Pagination(v.prev, v.next, step, Modifier.padding(top = Metric.sectionGap))
        }
    }
}

@Composable
private fun BackButton(back: () -> Unit, modifier: Modifier = Modifier) {
    // The label is read during composition and captured by the semantics block below.
    val goBack = appString(R.string.back)
    Box(
        modifier
            .size(Metric.target)
            .clickable(role = Role.Button, onClick = back)
            .semantics(mergeDescendants = false) { contentDescription = goBack },
        contentAlignment = Alignment.Center,
    ) {
        // No description here, since the enclosing Box already carries the spoken label.
        Image(
            painterResource(R.drawable.ic_back),
            contentDescription = null,
            Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(Palette.current.ink1),
        )
    }
}

@Composable
private fun DayWindow(vm: DayVM, angleOffset: Double = 0.0) {
    val p = Palette.current
    // BoxWithConstraints exposes maxWidth, from which the window height is worked out.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            // one spoken label for the whole window
            .semantics(mergeDescendants = true) { contentDescription = vm.moonLabel }
    ) {
        // The moon's angle is the lunar-day angle from MoonMath plus any drag offset. The height
        // comes from NightWindowGeometry for the compact style at the available width.
        NightWindow(
            MoonMath.angle(vm.lunar) + angleOffset, vm.lunar,
            vm.eclipse, WindowTier.of(vm.observances), NightWindowStyle.Compact,
            NightWindowGeometry.height(maxWidth.value, null, NightWindowStyle.Compact).dp,
        ) {
            /* the numerals meet on the baseline */
            Row(verticalAlignment = Alignment.Bottom) {
                BasicText(
                    vm.lunar.toString(),
                    style = FbTypes.dayNumeral.style(p.conch),
                    modifier = Modifier.alignByBaseline()
                )
                Box(Modifier.width(8.dp))
                GoldNumeral(vm.numeral, 24f, Modifier.alignByBaseline())
            }
        }
    }
}

@Composable
private fun Heading(vm: DayVM) {
    val p = Palette.current
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = Metric.plateGap),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // With a todayWord it reads "word · weekday" in the lotus colour. Without one, only the
        // weekday shows, in ink3.
        RoleText(
            listOfNotNull(vm.todayWord, vm.weekdayLong).joinToString(" · "),
            FbTypes.eyebrow,
            if (vm.todayWord != null) p.lotus else p.ink3
        )
        RoleText(
            vm.heading,
            FbTypes.displayXL,
            p.ink1,
            Modifier.semantics { heading() },
            TextAlign.Center
        )
    }
}

@Composable
private fun EclipseNotice(vm: EclipseVM, modifier: Modifier = Modifier) {
    val p = Palette.current
    Column(modifier.fillMaxWidth()) {
        PrintedRule()
        // The empty semantics block with mergeDescendants makes the glyph line and the peak line
        // one spoken node.
        Column(
            Modifier
                .padding(vertical = 12.dp)
                .semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            RoleText("◍ ${vm.text}", FbTypes.eyebrow, p.ink3)
            RoleText(vm.peakText, FbTypes.note, p.ink2)
        }
        PrintedRule()
    }
}

/** The day's observances, one plate each, ruled apart; an observance's
 *  detail follows its plate when present. */
@Composable
private fun Articles(list: List<ObservanceVM>, modifier: Modifier = Modifier) {
    val p = Palette.current
    Column(modifier.fillMaxWidth()) {
        // Rules go between plates only, never before the first one.
        list.forEachIndexed { i, o ->
            if (i > 0) PrintedRule(Modifier.padding(vertical = Metric.blockGap))
            // ornament, lotus heading, dek
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                LotusRule()
                // The heading semantics merge the lozenge and the title into one heading node.
                Row(
                    Modifier
                        .padding(top = 12.dp)
                        .semantics(mergeDescendants = true) { heading() },
                    Arrangement.spacedBy(8.dp), Alignment.CenterVertically
                ) {
                    // Only observances flagged as festivals get the lozenge before their title.
                    if (o.festival) Lozenge(7.dp)
                    RoleText(
                        o.title,
                        FbTypes.displayL,
                        p.lotus,
                        textAlign = TextAlign.Center,
                    )
                }
                RoleText(
                    o.note,
                    FbTypes.dek,
                    p.ink2,
                    Modifier
                        .padding(top = 6.dp)
                        .widthIn(max = 320.dp),
                    TextAlign.Center)
            }
            // A null or empty detail adds nothing below the plate.
            if (!o.detail.isNullOrEmpty())
                RoleText(
                    o.detail,
                    FbTypes.reading,
                    p.ink2,
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp))
        }
    }
}

/** Facts — every row ruled, labels muted, values in ink. Mixed-script
 *  values shape as one line. */
@Composable
private fun Facts(facts: List<FactVM>, modifier: Modifier = Modifier) {
    val p = Palette.current
    Column(modifier.fillMaxWidth()) {
        StrongRule() // opens the group
        facts.forEach { f ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp)
                    .clearAndSetSemantics {
                        // Tibetan parts are left out of the spoken value
                        contentDescription = f.label + ", " + f.parts
                            .filter { !it.tibetan }
                            .joinToString("") { it.text }
                    },
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                RoleText(f.label, FbTypes.eyebrow, p.ink3)
                val valueStyle = FbTypes.factValue.span(p.ink1)
                // Tibetan parts use a fixed 17 sp size in ink1, muted Latin parts use the value
                // style recoloured to ink3, and other parts use the value style as is.
                val runs = f.parts.map {
                    when {
                        it.tibetan -> LineRun.Tibetan(
                            it.text,
                            17.sp, p.ink1
                        )

                        it.muted -> LineRun.Latin(it.text, valueStyle.copy(color = p.ink3))
                        else -> LineRun.Latin(it.text, valueStyle)
                    }
                }
                // The runs carry their own styles. The second argument gives MixedLine the base
                // fact-value style in ink1.
                MixedLine(runs, FbTypes.factValue.style(p.ink1))
            }
            PrintedRule() // each row ruled
        }
    }
}

/** Previous and next day, split by a hairline. */
@Composable
private fun Pagination(prev: DayStepVM, next: DayStepVM, step: (String) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        StrongRule()
        // The minimum intrinsic height lets the divider's fillMaxHeight match the taller of the
        // two steps.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min), Arrangement.Start, Alignment.Top
        ) {
            // Equal weights give each step half the width on either side of the divider.
            PageStep(prev, leading = true, step, Modifier.weight(1f))
            // A hairline divider, inset by 8 dp at the top and bottom.
            Box(Modifier
                .padding(vertical = 8.dp)
                .width(Metric.hairline())
                .fillMaxHeight()
                .background(Palette.current.rule))
            PageStep(next, leading = false, step, Modifier.weight(1f))
        }
        PrintedRule()
    }
}

@Composable
private fun PageStep(vm: DayStepVM, leading: Boolean, step: (String) -> Unit, modifier: Modifier = Modifier) {
    val p = Palette.current
    // clickable comes before the padding, so the whole cell, padding included and at least 64 dp
    // tall, is the touch target.
    Column(
        modifier
            .heightIn(min = 64.dp)
            .clickable(role = Role.Button) { step(vm.iso) }
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(vertical = 14.dp)
            .padding(start = if (leading) 0.dp else 12.dp, end = if (leading) 12.dp else 0.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = if (leading) Alignment.Start else Alignment.End
    ) {
        RoleText(vm.label, FbTypes.eyebrow, p.ink3)
        RoleText(
            vm.date,
            FbTypes.pageDate,
            p.ink1,
            textAlign = if (leading) TextAlign.Start else TextAlign.End
        )
    }
}
