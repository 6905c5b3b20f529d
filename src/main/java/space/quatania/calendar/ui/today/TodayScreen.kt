/*
 * Renders the Today screen from the AppState flows: a top bar title, then either a hero plate with
 * the upcoming-days list or, while no view-model exists, the failure text. The hero pairs a
 * TodayStage, which holds the animated moon, halo, stars, unveil, eclipse and angle values used
 * when a day arrives, with a MoonScrub whose path comes from the core's "days" call. When the
 * scrub has a day, that day's lunar number, numeral, eclipse and moon text replace the
 * view-model's in the window. A tap opens the day unless scrub.suppressesTap() says a scrub just
 * ended, and two accessibility actions call moveNext or movePrevious on the scrub. The printed
 * body and the spoken description are both built from the same TodayVM fields.
 */
package space.quatania.calendar.ui.today

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import kotlinx.serialization.json.put
import space.quatania.calendar.app.AppState
import space.quatania.calendar.core.DaysVM
import space.quatania.calendar.core.TodayVM
import space.quatania.calendar.core.coreJson
import space.quatania.calendar.moon.MoonMath
import space.quatania.calendar.ui.components.Asides
import space.quatania.calendar.ui.components.DayRowList
import space.quatania.calendar.ui.components.HeroRubric
import space.quatania.calendar.ui.components.RowTrailing
import space.quatania.calendar.ui.design.FbTypes
import space.quatania.calendar.ui.design.LineRun
import space.quatania.calendar.ui.design.Masthead
import space.quatania.calendar.ui.design.Metric
import space.quatania.calendar.ui.design.MixedLine
import space.quatania.calendar.ui.design.Palette
import space.quatania.calendar.ui.design.RoleText
import space.quatania.calendar.ui.design.SectionHead
import space.quatania.calendar.ui.design.dotsHeld
import space.quatania.calendar.ui.design.rememberHaptics
import space.quatania.calendar.ui.design.reduceMotion
import space.quatania.calendar.ui.shell.TopBar
import space.quatania.calendar.ui.window.GoldNumeral
import space.quatania.calendar.ui.window.MoonPresence
import space.quatania.calendar.ui.window.NightWindow
import space.quatania.calendar.ui.window.NightWindowGeometry
import space.quatania.calendar.ui.window.NightWindowStyle
import space.quatania.calendar.ui.window.WindowTier

/** The Today screen: the night window above, the printed day below, then the upcoming days. */
@Composable
fun TodayScreen(state: AppState, openDay: (String) -> Unit) {
    // Each flow is collected with the lifecycle, so collection pauses while the screen is below
    // the started state and resumes with the latest value.
    val today by state.today.collectAsStateWithLifecycle()
    val failure by state.failure.collectAsStateWithLifecycle()
    val messages by state.messages.collectAsStateWithLifecycle()
    val p = Palette.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Before a view-model arrives, the masthead shows the page.title message, or an empty
        // string while messages is still null.
        TopBar { Masthead(today?.title ?: messages?.get("page.title").orEmpty()) }
        // The weighted box takes the height left under the top bar, and its maxHeight is passed to
        // Hero as the usable height, because the scrolling column inside has no bounded height to
        // measure against.
        BoxWithConstraints(Modifier.weight(1f)) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(top = 8.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The view-model takes precedence, and the failure text shows only while today is
                // null; if both are null, the column stays empty.
                today?.let { vm ->
                    Hero(state, vm, this@BoxWithConstraints.maxHeight, openDay, Modifier.padding(horizontal = Metric.gutter))
                    // The section head and the list are skipped entirely when there are no
                    // upcoming days, so no empty heading is left behind.
                    if (vm.upcoming.isNotEmpty()) {
                        SectionHead(vm.upcomingTitle, Modifier.padding(horizontal = Metric.gutter))
                        DayRowList(vm.upcoming, RowTrailing.Countdown, openDay)
                    }
                } ?: failure?.let {
                    RoleText(
                        it,
                        FbTypes.metaSmall,
                        p.ink3,
                        Modifier.fillMaxWidth().padding(start = 20.dp, top = 40.dp, end = 20.dp),
                        TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Draws the hero plate by combining the view-model, the stage's animation values and the scrub's
 * current day into the night window, its caption and the printed body.
 */
@Composable
private fun Hero(
    state: AppState,
    vm: TodayVM,
    usable: Dp,
    openDay: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    val reduceMotion = reduceMotion()
    val scope = rememberCoroutineScope()
    // Both are remembered without keys, so they outlive a change of vm.iso; this is what lets
    // stage.shownIso still hold the earlier day when the next one arrives.
    val stage = remember { TodayStage(context) }
    val scrub = remember { MoonScrub() }

    val locale by state.locale.collectAsStateWithLifecycle()
    val generation by state.generation.collectAsStateWithLifecycle()
    val messages by state.messages.collectAsStateWithLifecycle()
    // Hand the day to the stage: a first showing is a launch, a later one a midnight turn.
    LaunchedEffect(vm.iso) {
        // A null shownIso counts as a first showing (Launch), and any other value counts as a
        // Midnight turn.
        val arrival = if (stage.shownIso == null) TodayStage.Arrival.Launch else TodayStage.Arrival.Midnight
        stage.present(vm, arrival, reduceMotion, haptics)
    }
    // Load 30 days either side of this day from the core as the scrub's lunation path.
    LaunchedEffect(vm.iso, locale, generation) {
        // Without a locale nothing is requested; the effect runs again when the day, the locale or
        // the generation changes.
        val loc = locale ?: return@LaunchedEffect
        // A failed call or a failed decode gives null, and the early return leaves the previous
        // scrub path in place.
        val days = runCatching {
            val raw = state.core.call("days") {
                put("locale", loc); put("around", vm.iso); put("before", 30); put("after", 30)
            }
            coreJson.decodeFromString(DaysVM.serializer(), raw)
        }.getOrNull() ?: return@LaunchedEffect
        // If today is missing from the reply, index 30 is used, which is today's place when 30
        // days precede it; for example, a 61-day list spanning day −30 to +30 has today at index
        // 30.
        val index = days.days.indexOfFirst { it.iso == vm.iso }.takeIf { it >= 0 } ?: 30
        scrub.path = MoonPath(days.days, index)
    }

    val day = scrub.day
    // While the stage shows this same day, its animated angle drives the moon; otherwise the angle
    // is computed from vm.lunar. The scrub offset is added in either case.
    val angle = (if (stage.shownIso == vm.iso) stage.angle.value.toDouble() else MoonMath.angle(vm.lunar)) + scrub.angleOffset
    // The precedence is the scrubbed day's lunar day, then, during a sweep, the day nearest the
    // animated angle, so the number tracks the moving moon, and finally the view-model's day.
    val lunarDay = day?.lunar ?: if (stage.sweeping) lunarNear(stage.angle.value.toDouble()) else vm.lunar
    val presence = MoonPresence(
        moon = stage.moon.value,
        halo = stage.halo.value,
        stars = stage.stars.value,
        unveil = stage.unveil.value,
        // a scrubbed day shows its eclipse at full presence
        eclipse = if (day != null) 1f else stage.eclipse.value,
    )
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The height is worked out from the available width and the usable viewport height, both
        // as plain dp values, and is recomputed whenever the constraints change.
        val windowH = NightWindowGeometry.height(maxWidth.value, usable.value, NightWindowStyle.Hero).dp
        // This interaction source has indication null, so tapping the plate draws no ripple.
        val tapTarget = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = tapTarget,
                    indication = null,
                    onClickLabel = null,
                    role = null,
                ) {
                    // A scrub that just ended isn't a tap, so it must not open the day.
                    if (!scrub.suppressesTap()) openDay(vm.iso)
                }
                .semantics(mergeDescendants = true) {
                    // The description always comes from the view-model; the scrubbed day
                    // contributes only the state description set below.
                    contentDescription = spoken(vm)
                    // The custom actions are added only once messages are loaded, because their
                    // labels are read from them.
                    messages?.let { m ->
                        customActions = listOf(
                            CustomAccessibilityAction(m.get("nav.nextDay")) { scope.launch {
                                moveNext(scrub, haptics)
                            }; true },
                            CustomAccessibilityAction(m.get("nav.previousDay")) { scope.launch {
                                movePrevious(scrub, haptics)
                            }; true },
                        )
                    }
                    day?.let { stateDescription = it.a11y }
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The window gets the scrubbed day's lunar and eclipse values where a day is scrubbed,
            // but the tier is always taken from the view-model's observances.
            NightWindow(
                angle = angle,
                lunar = day?.lunar ?: vm.lunar,
                eclipse = day?.eclipse ?: vm.eclipse,
                tier = WindowTier.of(vm.observances),
                style = NightWindowStyle.Hero,
                height = windowH,
                // The scrub gesture restarts whenever the lunation path changes.
                modifier = Modifier.pointerInput(scrub.path) {
                    // Because the input is keyed on scrub.path, a newly loaded path cancels this
                    // gesture block and starts it again.
                    scrubGestures(scrub, haptics, scope, reduceMotion)
                },
                presence = presence,
                // The scrubbed day's read-out, shown only while scrubbing.
                overlay = { day?.let { ScrubReadOut(it) } },
                caption = { HeroCaption(lunarDay, day?.numeral ?: vm.numeral, "${vm.unit} · ${day?.moon ?: vm.moon}", stage.glint) },
            )
            Spacer(Modifier.height(Metric.plateGap))
            Printed(vm, stage)
        }
    }
}

/// The night-window caption beneath the hero moon: the lunar day and its gold numeral on one
/// baseline, then the caption line.
@Composable
private fun HeroCaption(lunar: Int, numeral: String, caption: String, glint: Int) {
    val p = Palette.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            verticalAlignment = Alignment.Bottom,
            // Reports the row 10dp shorter than measured so the caption sits closer beneath it.
            modifier = Modifier.layout { measurable, constraints ->
                val placed = measurable.measure(constraints)
                // For example, at density 2.5 the 10dp offset is 25px, so a row measured at 60px
                // reports 35px. The content is still placed at 0,0 and so overlaps downward, and
                // coerceAtLeast stops the height going negative.
                val optical = 10.dp.roundToPx()
                layout(placed.width, (placed.height - optical).coerceAtLeast(0)) { placed.place(0, 0) }
            },
        ) {
            // Both numerals align by baseline, so the two type sizes share one baseline;
            // Alignment.Bottom applies only to children that have no baseline alignment.
            BasicText(
                lunar.toString(),
                style = FbTypes.heroNumeral.style(p.conch),
                modifier = Modifier.alignByBaseline(),
            )
            Spacer(Modifier.width(10.dp))
            GoldNumeral(numeral, 32f, Modifier.alignByBaseline(), glint)
        }
        RoleText(
            caption,
            FbTypes.windowCaption,
            p.lapisText,
            Modifier,
            TextAlign.Center,
            2,
        )
    }
}

/// The printed body of the hero plate: eyebrow, date, weekday line, year, observances,
/// asides and the closing line.
@Composable
private fun Printed(vm: TodayVM, stage: TodayStage) {
    val p = Palette.current
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        RoleText(vm.label, FbTypes.eyebrow, p.lotus)
        RoleText(
            vm.date, FbTypes.displayXL, p.ink1, Modifier.padding(top = 6.dp), TextAlign.Center,
        )
        WeekdayLine(vm, Modifier.padding(top = 8.dp))
        RoleText(
            vm.year.label, FbTypes.meta, p.ink3, Modifier.padding(top = 2.dp), TextAlign.Center,
        )
        // The rubric reads stage.rule and stage.titles during composition, so it recomposes as
        // those values animate.
        if (vm.observances.isNotEmpty()) {
            HeroRubric(
                vm.observances,
                Modifier.padding(top = 22.dp),
                stage.rule.value,
                stage.titles.value,
            )
        }
        // Asides appears if any one of the four values is present, and each is passed along as it
        // is, possibly null.
        if (vm.eclipse != null || vm.skipped != null || vm.repeated != null || vm.haircut != null) {
            Asides(
                vm.eclipse,
                vm.skipped,
                vm.repeated,
                vm.haircut,
                Modifier.padding(top = 16.dp),
            )
        }
        // The closing line is always drawn, even when no observances or asides come before it.
        RoleText(vm.more, FbTypes.eyebrow, p.ink3, Modifier.padding(top = 18.dp))
    }
}

/// The weekday in Latin, its Tibetan script, romanisation and planet, set as one centred line
/// in the meta ink.
@Composable
private fun WeekdayLine(vm: TodayVM, modifier: Modifier = Modifier) {
    val p = Palette.current
    val meta = FbTypes.meta.span(p.ink3)
    MixedLine(
        runs = listOf(
            LineRun.Latin(dotsHeld(vm.weekday + " · "), meta),
            LineRun.Tibetan(vm.weekdayTibetan.script, (FbTypes.meta.size * 1.1f).sp, p.ink3),
            LineRun.Latin(" " + vm.weekdayTibetan.latin + " — " + vm.weekdayTibetan.planet, meta),
        ),
        style = FbTypes.meta.style(p.ink3).copy(textAlign = TextAlign.Center),
        modifier = modifier,
    )
}

/// The merged accessibility description: every printed field in reading order, joined by commas.
private fun spoken(vm: TodayVM): String {
    // The order follows the printed body, with moonLabel, which is not printed there, placed after
    // the weekday; each observance contributes its title and then its note.
    val parts = buildList {
        add(vm.label)
        add(vm.date)
        add("${vm.weekday}, ${vm.weekdayTibetan.latin} — ${vm.weekdayTibetan.planet}")
        add(vm.moonLabel)
        add(vm.year.label)
        vm.observances.forEach { add(it.title); add(it.note) }
        vm.eclipse?.let { add(it.text) }
        vm.skipped?.let { add(it) }
        vm.repeated?.let { add(it) }
        // When lead is null, only the text remains, and trim removes the leftover leading space.
        vm.haircut?.let { add("${it.lead.orEmpty()} ${it.text}".trim()) }
        add(vm.more)
    }
    // The weekday entry already contains a comma of its own, so a listener hears one more pause
    // there than there are entries.
    return parts.joinToString(", ")
}
