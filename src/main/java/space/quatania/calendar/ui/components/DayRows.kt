package space.quatania.calendar.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.util.Locale
import space.quatania.calendar.core.DayRowVM
import space.quatania.calendar.core.EclipseVM
import space.quatania.calendar.core.HaircutVM
import space.quatania.calendar.core.ObservanceVM
import space.quatania.calendar.moon.MoonMath
import space.quatania.calendar.ui.design.FbTypes
import space.quatania.calendar.ui.design.Lozenge
import space.quatania.calendar.ui.design.LotusRule
import space.quatania.calendar.ui.design.Metric
import space.quatania.calendar.ui.design.MoonGlyph
import space.quatania.calendar.ui.design.Note
import space.quatania.calendar.ui.design.Palette
import space.quatania.calendar.ui.design.PrintedRule
import space.quatania.calendar.ui.design.RoleText
import space.quatania.calendar.ui.design.TibetanText
import space.quatania.calendar.ui.design.dotsHeld

/**
 * One day in a list: the lunar rail on the left, then the day's observances (or its
 * Tibetan weekday when it has none) and its asides, optionally headed by a countdown
 * eyebrow or followed by the date. Tapping the row opens the day.
 */
@Composable
fun DayRow(
    row: DayRowVM,
    trailing: RowTrailing,
    open: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Palette.current
    // The row merges its children so a screen reader reads the moon label, observances, asides and
    // date as one item. Because clickable comes before padding, the padded area is tappable too.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = Metric.rowMin)
            .clickable { open(row.iso) }
            .padding(horizontal = Metric.gutter, vertical = Metric.rowPadding)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        LunarColumn(row)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The eyebrow appears only in countdown mode and only when the day has a countdown.
            if (trailing == RowTrailing.Countdown && row.countdown != null) Eyebrow(row)
            // Every observance the day carries, one line each; a day without any
            // shows its Tibetan weekday instead.
            if (row.observances.isEmpty()) {
                // Clearing the semantics leaves the Tibetan weekday out of the merged spoken text;
                // it is shown but not read.
                TibetanText(
                    row.tibWeekday,
                    16f,
                    colors.ink3,
                    Modifier.clearAndSetSemantics {},
                )
            } else row.observances.forEach { ObservanceLines(it) }
            RowAsides(row.eclipse, row.skipped, row.repeated, row.haircut)
        }
        // Only date mode adds this right-hand column; in countdown mode the date is shown inside
        // the eyebrow instead.
        if (trailing == RowTrailing.Date) {
            Column(
                Modifier,
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.End,
            ) {
                RoleText(
                    row.dateShort,
                    FbTypes.meta,
                    colors.ink1,
                )
                RoleText(
                    row.weekdayShort,
                    FbTypes.weekdayHead,
                    colors.ink3,
                )
            }
        }
    }
}

// MARK: - Pieces

/** The leftmost rail: a moon glyph or today's disc, with the lunar-day numeral. */
@Composable
private fun LunarColumn(vm: DayRowVM) {
    val colors = Palette.current
    Column(
        Modifier
            .widthIn(min = 36.dp)
            // The rail is read out as the moon's label.
            .semantics { contentDescription = vm.moonLabel },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (vm.isToday) {
            // Today shows its numeral on a filled disc instead of the moon glyph.
            Box(
                Modifier
                    .sizeIn(
                        minWidth = Metric.todayDisc,
                        minHeight = Metric.todayDisc,
                    )
                    .clip(CircleShape)
                    .background(colors.todayDisc),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    vm.lunar.toString(),
                    style = FbTypes.rowNumeralMarked
                        .style(colors.onTodayDisc),
                )
            }
        } else {
            // The moon's phase above the numeral; marked days print the numeral in lotus.
            MoonGlyph(
                MoonMath.angle(vm.lunar), Metric.rowGlyph,
                body = vm.eclipse?.body,
            )
            // A marked day's numeral takes the marked type role and lotus ink; other days use the
            // plain role in ink3.
            BasicText(
                vm.lunar.toString(),
                style = (if (vm.marked) FbTypes.rowNumeralMarked else FbTypes.rowNumeral)
                    .style(if (vm.marked) colors.lotus else colors.ink3),
            )
        }
    }
}

@Composable
private fun Eyebrow(vm: DayRowVM) {
    val colors = Palette.current
    // Uppercasing uses the device locale, so casing follows that language's rules.
    val locale = Locale.getDefault()
    // The countdown turns lotus when the day is near; the date follows in eyebrow ink.
    val count = FbTypes.countdown.span(if (vm.soon) colors.lotus else colors.ink3)
    val date = FbTypes.eyebrow.span(colors.ink3)
    BasicText(
        buildAnnotatedString {
            // Eyebrow is only called when the countdown is non-null, so the empty-string fallback
            // does not occur from DayRow.
            withStyle(count) { append((vm.countdown ?: "").uppercase(locale)) }
            withStyle(date) {
                append(dotsHeld("  ·  "))
                append(vm.dateShort.uppercase(locale))
            }
        },
        modifier = Modifier.semantics {
            // The spoken text keeps the original casing and puts a comma where the dot separator
            // is shown.
            contentDescription = "${vm.countdown}, ${vm.dateShort}"
        },
        style = FbTypes.eyebrow.style(colors.ink3),
    )
}

@Composable
private fun ObservanceLines(vm: ObservanceVM) {
    val colors = Palette.current
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(1.dp)) {
        // Festivals carry a small lozenge and a lotus-coloured title.
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            if (vm.festival) Lozenge(6.dp)
            RoleText(
                vm.title, FbTypes.rowTitle,
                if (vm.festival) colors.lotus else colors.ink1,
            )
        }
        RoleText(vm.note, FbTypes.note, colors.ink3)
    }
}

@Composable
private fun RowAsides(
    eclipse: EclipseVM?,
    skipped: String?,
    repeated: String?,
    haircut: HaircutVM?,
) {
    val colors = Palette.current
    // Returning with no asides keeps an empty child out of the parent column, which would
    // otherwise add another 3dp gap.
    if (eclipse == null && skipped == null && repeated == null && haircut == null) return
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (eclipse != null) EclipseLine(eclipse)
        skipped?.let { RoleText(it, FbTypes.note, colors.ink2) }
        repeated?.let { RoleText(it, FbTypes.note, colors.ink2) }
        haircut?.let { HaircutLine(it) }
    }
}

/** Day rows separated by printed rules. */
@Composable
fun DayRowList(rows: List<DayRowVM>, trailing: RowTrailing, open: (String) -> Unit) {
    Column {
        rows.forEachIndexed { i, vm ->
            if (i > 0) PrintedRule()
            DayRow(vm, trailing, open)
        }
    }
}

// MARK: - Hero rubric

/**
 * The hero's observances, centred under a lotus rule: title over note for each.
 * [rule] is how much of the rule is drawn (0..1); [titles] fades the observances in
 * as they settle into place.
 */
@Composable
fun HeroRubric(
    observances: List<ObservanceVM>,
    modifier: Modifier = Modifier,
    rule: Float = 1f,
    titles: Float = 1f,
) {
    // With no observances nothing is drawn, not even the lotus rule.
    if (observances.isEmpty()) return
    val colors = Palette.current
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The rule draws to a fraction of its own fixed width.
        Box(
            Modifier
                .width(Metric.lotusRuleWidth)
                .height(Metric.lotusRuleHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // The Box stays at full rule width, so the layout does not shift as the rule grows
            // from the left. For example, rule = 0.5 draws half of lotusRuleWidth, and values
            // outside 0..1 are clamped.
            LotusRule(width = Metric.lotusRuleWidth * rule.coerceIn(0f, 1f))
        }
        observances.forEachIndexed { i, vm ->
            // Each observance fades in while moving up 4dp into place.
            Column(
                Modifier
                    .padding(top = if (i == 0) 12.dp else 16.dp)
                    .graphicsLayer {
                        alpha = titles
                        // At titles = 0 the observance is transparent and 4dp low; at 0.5 it is
                        // half opaque and 2dp low; at 1 it rests in place. The dp value is
                        // converted with the layer's density.
                        translationY = (1f - titles) * 4.dp.toPx()
                    },
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Merging with heading() lets heading navigation land on each observance title.
                Row(
                    // The name and its lozenge are read as one heading.
                    Modifier.semantics(mergeDescendants = true) { heading() },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (vm.festival) Lozenge(7.dp)
                    RoleText(
                        vm.title,
                        FbTypes.displayL,
                        colors.lotus,
                        textAlign = TextAlign.Center,
                    )
                }
                RoleText(
                    vm.note,
                    FbTypes.dek,
                    colors.ink2,
                    Modifier.widthIn(max = 320.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

// MARK: - Asides

/**
 * The day's asides, centred: the eclipse, the skipped day, the repeated day, then the
 * haircut line.
 */
@Composable
fun Asides(
    eclipse: EclipseVM?,
    skipped: String?,
    repeated: String?,
    haircut: HaircutVM?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (eclipse != null) EclipseLine(eclipse, TextAlign.Center)
        skipped?.let { Note(it, centered = true) }
        repeated?.let { Note(it, centered = true) }
        haircut?.let { HaircutLine(it, TextAlign.Center) }
    }
}

@Composable
fun EclipseLine(eclipse: EclipseVM, align: TextAlign? = null) =
    RoleText("◍ " + eclipse.text, FbTypes.metaStrong, Palette.current.ink1, textAlign = align)

/**
 * The haircut line: the scissors and optional lead in the quiet ink, the reading
 * itself in the darker ink when it is favourable.
 */
@Composable
fun HaircutLine(haircut: HaircutVM, align: TextAlign? = null) {
    val colors = Palette.current
    val style = FbTypes.metaSmall.span(colors.ink3)
    // Only the reading changes ink; an unfavourable reading stays in the same quiet ink as the
    // scissors.
    val gist = FbTypes.metaSmall.span(if (haircut.favourable) colors.ink1 else colors.ink3)
    // The given alignment overrides the base style; with none, the style's own alignment is kept.
    BasicText(
        buildAnnotatedString {
            // With a lead the text reads "scissors, lead, space, reading"; without one it reads
            // only the scissors and a space before the reading.
            haircut.lead?.let { withStyle(style) { append("$SCISSORS $it ") } }
                ?: withStyle(style) { append("$SCISSORS ") }
            withStyle(gist) { append(haircut.text) }
        },
        style = FbTypes.metaSmall.style(colors.ink3)
            .let { base -> if (align != null) base.copy(textAlign = align) else base },
    )
}

// Scissors (U+2702): the haircut glyph, with VS15 selecting text presentation.
private const val SCISSORS = "✂︎"
