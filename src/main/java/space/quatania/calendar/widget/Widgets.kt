package space.quatania.calendar.widget

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.unit.ColorProvider
import kotlin.math.roundToInt
import space.quatania.calendar.MainActivity
import space.quatania.calendar.R
import space.quatania.calendar.reminders.Reminders

private const val WHITE = 0xFFFFFFFF.toInt()
private const val CONCH = 0xFFF3ECE0.toInt()
private const val WINDOW_INSET = 8f
private const val WORDS_GAP = 14f
private const val NUMBER_DESCENT = 3.5f
private const val SMALL_BOTTOM = 14f
private const val GLYPH = 12f

/** Picks the face for the widget's shape. The environment and the day's reading are rebuilt on
 *  every tick of [WidgetSignal], and the face is laid out for the size the host reports. */
@Composable
internal fun LunarDayFace(shape: WidgetShape) {
    val context = LocalContext.current
    val tick by WidgetSignal.tick.collectAsState()
    val env = remember(tick) { FaceEnv(context) }
    val reading = remember(tick) {
        // A missing or unreadable table falls back to Reading.Missing; a table with no row for the
        // current time in seconds answers Reading.Stale.
        WidgetTable.load(context)?.rowFor(System.currentTimeMillis() / 1000.0) ?: Reading.Missing
    }
    val size = LocalSize.current

    when (shape) {
        WidgetShape.Small -> SmallFace(reading, env, size.width.value, size.height.value)
        WidgetShape.Medium -> MediumFace(reading, env, size.width.value, size.height.value)
        WidgetShape.Large -> LargeFace(reading, env, size.width.value, size.height.value)
    }
}

// ---------------------------------------------------------------- small

@Composable
private fun SmallFace(reading: Reading, env: FaceEnv, width: Float, height: Float) {
    val day = (reading as? Reading.Day)?.page?.day
    val page = (reading as? Reading.Day)?.page
    val tier = Tier.of(day)
    val geom = SmallGeometry(width, height, tier, env.corner)
    // geom is not a key; it depends only on width, height, the day's tier and env.corner, which
    // the keys already cover.
    val ground = remember(env, day, width, height) { WidgetArt.smallGround(env, width, height, day, geom) }

    Box(modifier = root(env, reading, page = false)) {
        Image(
            provider = ImageProvider(ground),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        if (page != null) {
            SmallWords(page, env, geom, width, height)
        } else {
            Column(modifier = GlanceModifier.fillMaxSize().padding(start = 16.dp, top = 58.dp, end = 16.dp, bottom = 16.dp)) {
                Text(message(reading, env), style = env.style(Role.Message, env.lapis.secondary), maxLines = 5)
            }
        }
    }
}

@Composable
private fun SmallWords(page: WidgetPage, env: FaceEnv, geom: SmallGeometry, width: Float, height: Float) {
    val day = page.day
    val lapis = env.lapis
    // The lunar day as a conch-coloured numeral bitmap, rebuilt only when the day changes.
    val numeral = remember(env, day.lunar) { WidgetArt.numeral(env, day.lunar.toString(), 36f, 400, CONCH, NUMBER_DESCENT) }
    // 32 is the column's 16-dp start and end padding.
    val contentWidth = width - 32f
    // The unit gets whatever width the numeral and its 5-dp spacer leave on the row.
    val unitSize = env.fit(Role.Meta, page.unit, contentWidth - numeral.width - 5f)
    // Height left for the caption: face height minus the top and bottom padding and the numeral
    // row, less the caption's own 3-dp top padding. A 170-dp face with wordsTop 60 and a 40-dp
    // numeral leaves 170 − 60 − 14 − 40 − 3 = 53.
    val room = (height - geom.wordsTop - SMALL_BOTTOM - numeral.height) - 3f

    Column(
        modifier = GlanceModifier.fillMaxSize().padding(start = 16.dp, top = geom.wordsTop.dp, end = 16.dp, bottom = SMALL_BOTTOM.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Image(
                provider = ImageProvider(numeral.bitmap),
                contentDescription = day.lunar.toString(),
                modifier = GlanceModifier.size(numeral.width.dp, numeral.height.dp),
                contentScale = ContentScale.FillBounds,
            )
            Spacer(GlanceModifier.width(5.dp))
            Text(page.unit, style = env.style(Role.Meta, lapis.secondary, unitSize), maxLines = 1)
        }
        // Without a name, the caption slot shows the western date, fitted to one line.
        if (day.name.isEmpty()) {
            Text(day.western, modifier = GlanceModifier.padding(top = 3.dp), style = env.style(Role.MetaStrong, lapis.secondary, env.fit(Role.MetaStrong, day.western, contentWidth)), maxLines = 1)
        } else {
            val caption = smallCaption(day, env, contentWidth, room)
            Text(
                caption.text,
                modifier = GlanceModifier.padding(top = 3.dp),
                style = env.style(Role.NameSmall, lapis.rubric, caption.size),
                maxLines = caption.lines,
            )
        }
    }
}

/** The small face's festival caption: the full name if it fits, else the short name, shrunk in
 *  half-point steps (down to 60% of the role size) until it fits in two lines. */
private class Caption(val text: String, val size: Float, val lines: Int)

private fun smallCaption(day: WidgetDay, env: FaceEnv, width: Float, room: Float): Caption {
    val role = Role.NameSmall
    /**
     * A size that fits gets Int.MAX_VALUE lines, meaning no cap; only the shrunk fallback is held
     * to two lines.
     */
    if (env.height(role, day.name, width) <= room) return Caption(day.name, role.size, Int.MAX_VALUE)
    if (env.height(role, day.short, width) <= room) return Caption(day.short, role.size, Int.MAX_VALUE)
    var size = role.size
    /**
     * Shrinks the short name in 0.5 steps while it wraps past two lines or overflows the room, and
     * stops once the size reaches 60% of the role size: 9.0 for NameSmall's 15. For a role size
     * of 14 the floor would be 8.4, and the last step from 8.5 to 8.0 is lifted back to 8.4 by the
     * clamp below. At the floor the text may still not fit, and maxLines = 2 then cuts it.
     */
    while (size > role.size * 0.6f && (env.lines(role, day.short, width, size) > 2 || env.height(role, day.short, width, size) > room)) size -= 0.5f
    return Caption(day.short, maxOf(size, role.size * 0.6f), 2)
}

// ---------------------------------------------------------------- medium

@Composable
private fun MediumFace(reading: Reading, env: FaceEnv, width: Float, height: Float) {
    val page = (reading as? Reading.Day)?.page
    if (page == null) { PaperMessage(reading, env); return }
    val day = page.day
    val panelInset = WidgetArt.WINDOW_MARGIN
    // Rounded to whole dp so the panel bitmap and its box agree: 338 × 0.34 = 114.92 becomes 115.
    val panelWidth = (width * 0.34f).roundToInt().toFloat()
    val panelHeight = height - WINDOW_INSET * 2
    // Width of the words column: what is left after the left inset, the panel, the gap and 16 dp
    // on the right, never negative. A 338-dp face with a 115-dp panel gives 338 − 8 − 115 − 14 −
    // 16 = 185.
    val wordsWidth = (width - WINDOW_INSET - panelWidth - WORDS_GAP - 16f).coerceAtLeast(0f)
    val wordsBottom = height - 14f - 13f
    // The panel's corner radius is the face's radius minus the inset, so its curve follows the
    // outer corner. It is floored at 0 when the face's corner is smaller than the inset.
    val panelRadius = (env.corner - WINDOW_INSET).coerceAtLeast(0f)

    // The day's picture cut to the panel size on the left of the face.
    val panel = remember(env, day, panelWidth, panelHeight) { WidgetArt.window(env, panelWidth, panelHeight, day, panelRadius) }
    val numeral = remember(env, day.lunar) { pageNumeral(env, day.lunar) }
    val next = day.next

    Box(modifier = root(env, reading, page = true)) {
        Row(modifier = GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            Spacer(GlanceModifier.width(panelInset.dp))
            Image(
                provider = ImageProvider(panel),
                contentDescription = null,
                modifier = GlanceModifier.size((panelWidth + panelInset * 2).dp, (panelHeight + panelInset * 2).dp),
                contentScale = ContentScale.FillBounds,
            )
            // The image box above reaches panelInset past the panel on each side, so the start
            // padding drops by panelInset too. The text then begins WORDS_GAP after the panel and
            // is exactly wordsWidth wide.
            Column(
                modifier = GlanceModifier.width((wordsWidth + WORDS_GAP - panelInset).dp).fillMaxHeight().padding(start = (WORDS_GAP - panelInset).dp, top = 14.dp, bottom = 13.dp),
            ) {
                if (day.name.isEmpty()) {
                    // When the next day shows prominently, its height and the 8-dp gap passed to
                    // NextProminent come out of the words' room first.
                    PageWords(page, planWords(page, env, numeral, wordsWidth, wordsBottom - (if (next != null) prominentHeight(next, env, wordsWidth) + 8f else 0f)), env, numeral)
                    if (next != null) NextProminent(next, env, page.locale, 8f)
                } else {
                    // A day with a name shows the next day as a footer below a hairline rule;
                    // the words are planned into the room left above it.
                    val footerPlan = next?.let { footerPlan(it, env, wordsWidth, withDate = false, page.locale) }
                    // The footer's share of the room includes the hairline rule and the 5-dp gap
                    // passed to NextFooter; the words then get a further 4 dp of slack.
                    val footerBlock = if (footerPlan != null) footerPlan.height + (env.hairline + 5f) else 0f
                    PageWords(page, planWords(page, env, numeral, wordsWidth, wordsBottom - footerBlock - 4f), env, numeral)
                    // The weighted spacer pushes the rule and the footer to the bottom of the
                    // column.
                    Spacer(GlanceModifier.defaultWeight())
                    if (next != null && footerPlan != null) {
                        Rule(env)
                        NextFooter(next, footerPlan, env, page.locale, 5f)
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------- large

@Composable
private fun LargeFace(reading: Reading, env: FaceEnv, width: Float, height: Float) {
    val day = (reading as? Reading.Day)?.page?.day
    val page = (reading as? Reading.Day)?.page
    if (page == null || day == null) { PaperMessage(reading, env); return }
    // A named day shows the next day as a footer, and an unnamed day shows it in the words column.
    // At most one of next and prominent is set.
    val next = if (day.name.isNotEmpty()) day.next else null
    val prominent = if (day.name.isEmpty()) day.next else null
    val panelInset = WidgetArt.WINDOW_MARGIN
    val pad = 16f
    val contentWidth = width - pad * 2
    val footerPlan = next?.let { footerPlan(it, env, contentWidth, withDate = true, page.locale) }
    val grid = page.grid
    // Without a grid, the layout still reserves five weeks of rows.
    val layout = LargeLayout(width, height, grid?.weeks ?: 5, footerPlan?.height ?: 0f)
    val wordsWidth = (width - WINDOW_INSET - layout.panel - WORDS_GAP - 16f).coerceAtLeast(0f)
    val numeral = remember(env, day.lunar) { pageNumeral(env, day.lunar) }

    // The day's picture cut to the top-left panel of the layout, without rounded corners.
    val panel = remember(env, day, layout.panel, layout.top) { WidgetArt.window(env, layout.panel, layout.top, day, bottomRadius = 0f) }

    val prominentBlock = prominent?.let { prominentHeight(it, env, wordsWidth) + 6f } ?: 0f
    val words = planWords(page, env, numeral, wordsWidth, layout.top - 10f - prominentBlock)

    Box(modifier = root(env, reading, page = true)) {
        // Top band: the picture panel with the day's words beside it; a day without a name also
        // shows the next day there.
        Row(
            modifier = GlanceModifier.fillMaxWidth().height((layout.top + WINDOW_INSET + panelInset).dp).padding(top = (WINDOW_INSET - panelInset).dp),
        ) {
            Spacer(GlanceModifier.width((WINDOW_INSET - panelInset).dp))
            Image(
                provider = ImageProvider(panel),
                contentDescription = null,
                modifier = GlanceModifier.size((layout.panel + panelInset * 2).dp, (layout.top + panelInset * 2).dp),
                contentScale = ContentScale.FillBounds,
            )
            Column(
                modifier = GlanceModifier.width((wordsWidth + WORDS_GAP - panelInset).dp).fillMaxHeight().padding(start = (WORDS_GAP - panelInset).dp, top = (panelInset + WINDOW_INSET).dp, bottom = (panelInset + 2f).dp),
            ) {
                PageWords(page, words, env, numeral)
                if (prominent != null) {
                    // The weighted spacer pushes the next day to the bottom of the words column.
                    Spacer(GlanceModifier.defaultWeight())
                    NextProminent(prominent, env, page.locale, 0f)
                }
            }
        }
        // The month grid sits below the top band.
        if (grid != null) {
            MonthGrid(
                grid,
                day,
                env,
                layout.row,
                page.locale,
                modifier = GlanceModifier.fillMaxWidth().padding(start = (pad - 4f).dp, top = (layout.top + WINDOW_INSET + layout.gap).dp, end = (pad - 4f).dp),
            )
        }
        // The next-day footer, pinned to the bottom of the face.
        if (next != null && footerPlan != null) {
            Column(
                modifier = GlanceModifier.fillMaxWidth().padding(start = pad.dp, top = (height - layout.bottom - footerPlan.height).coerceAtLeast(0f).dp, end = pad.dp),
            ) {
                NextFooter(next, footerPlan, env, page.locale, 0f)
            }
        }
    }
}

// ---------------------------------------------------------------- month grid

@Composable
private fun MonthGrid(grid: WidgetGrid, day: WidgetDay, env: FaceEnv, cellHeight: Float, locale: String, modifier: GlanceModifier) {
    val paper = env.paper
    val monthKey = grid.key
    // Today is only marked when day.date begins with the grid's key; its last two characters are
    // then read as the day number. Any other date, or a tail that isn't digits, gives null, and
    // then no cell is drawn as today or past.
    val todayNumber = if (day.date.startsWith(monthKey)) day.date.takeLast(2).toIntOrNull() else null
    Column(modifier = modifier) {
        // month title between two rules
        Row(modifier = GlanceModifier.fillMaxWidth().height(19.dp), verticalAlignment = Alignment.CenterVertically) {
            Rule(env, modifier = GlanceModifier.defaultWeight())
            Text(
                env.shown(Role.MonthTitle, grid.title, locale),
                modifier = GlanceModifier.padding(start = 8.dp, end = 8.dp),
                style = env.style(Role.MonthTitle, paper.primary),
                maxLines = 1,
            )
            Rule(env, modifier = GlanceModifier.defaultWeight())
        }
        // weekday head — a row of cells so its centres line up with the day columns
        Row(modifier = GlanceModifier.fillMaxWidth().height(20.dp).padding(top = 6.dp)) {
            // At most seven weekday names are shown, one per column.
            for (name in grid.weekdays.take(7)) {
                Text(
                    env.shown(Role.GridHead, name, locale),
                    modifier = GlanceModifier.defaultWeight(),
                    style = env.style(Role.GridHead, paper.secondary, align = TextAlign.Center),
                    maxLines = 1,
                )
            }
        }
        for (week in 0 until grid.weeks) {
            Row(modifier = GlanceModifier.fillMaxWidth().height(cellHeight.dp)) {
                for (weekday in 0 until 7) {
                    // Cells are indexed from the grid's first listed cell. The first grid.leading
                    // slots, and any slots past the last cell, fall outside the list and become
                    // blank weighted spacers, which keeps the seven columns even. With leading =
                    // 3, week 0 weekday 3 shows cell 0.
                    val cell = grid.cells.getOrNull(week * 7 + weekday - grid.leading)
                    if (cell == null) Spacer(GlanceModifier.defaultWeight()) else GridCell(cell, todayNumber, env, GlanceModifier.defaultWeight())
                }
            }
        }
    }
}

@Composable
private fun GridCell(cell: WidgetCell, todayNumber: Int?, env: FaceEnv, modifier: GlanceModifier) {
    val paper = env.paper
    val today = todayNumber != null && cell.number == todayNumber
    val past = todayNumber != null && cell.number < todayNumber
    val day = cell.day
    val festival = day?.festival == true
    // Today's colour wins over past, and past over festival, so a festival that has already gone
    // is greyed.
    val textColor = when {
        today -> paper.onTodayDisc
        past -> paper.secondary
        festival -> paper.rubric
        else -> paper.primary
    }

    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = GlanceModifier.size(19.dp), contentAlignment = Alignment.Center) {
            if (today) {
                Image(
                    provider = ImageProvider(R.drawable.widget_dot),
                    contentDescription = null,
                    modifier = GlanceModifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                    colorFilter = ColorFilter.tint(paper.todayDisc),
                )
            }
            Text(
                cell.number.toString(),
                style = env.style(if (today || festival) Role.GridNumberStrong else Role.GridNumber, textColor, align = TextAlign.Center),
                maxLines = 1,
            )
        }
        if (day != null) {
            Row(modifier = GlanceModifier.height(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(day.lunar.toString(), style = env.style(Role.GridLunar, paper.secondary), maxLines = 1)
                if (day.eclipse.isNotEmpty()) { Spacer(GlanceModifier.width(2.dp)); Mark(R.drawable.widget_ring, 5.5f, paper.eclipse) }
                if (day.festival) { Spacer(GlanceModifier.width(2.dp)); Mark(R.drawable.widget_lozenge, 6f, paper.accent) }
                else if (day.name.isNotEmpty()) { Spacer(GlanceModifier.width(2.dp)); Mark(R.drawable.widget_dot, 4.5f, paper.accent) }
            }
        }
    }
}

@Composable
private fun Mark(drawable: Int, size: Float, color: ColorProvider) {
    Image(ImageProvider(drawable), null, GlanceModifier.size(size.dp), ContentScale.FillBounds, ColorFilter.tint(color))
}

// ---------------------------------------------------------------- shared pieces

/** Chooses what the medium and large heads can show in [room]: tries the full then the short name,
 *  with and without the weekday in the eyebrow and with and without the note, and falls back to the
 *  short name cut to the lines that fit. */
private fun planWords(page: WidgetPage, env: FaceEnv, number: WidgetArt.Art, width: Float, room: Float): WordsPlan {
    val day = page.day

    fun eyebrow(withWeekday: Boolean): Pair<String, Float> {
        val text = env.shown(Role.Weekday, if (withWeekday) day.weekday + " " + day.western else day.western, page.locale)
        return text to env.fit(Role.Weekday, text, width)
    }

    // Same unit width as the row in PageWords, which takes off the numeral width and its 5-dp
    // spacer.
    val unitSize = env.fit(Role.Meta, page.unit, width - number.width - 5f)
    // Height of the numeral row: the taller of the numeral and the unit line, plus the row's 2-dp
    // top padding in PageWords.
    val numberRow = maxOf(number.height, env.lineHeight(Role.Meta, unitSize)) + 2f
    val eclipseLine = if (day.eclipse.isEmpty()) 0f else env.lineHeight(Role.MetaStrong) + 3f

    // Candidates are tried in order: the note is given up first, then the weekday, then the full
    // name. The first candidate that fits wins.
    for ((withWeekday, name, withNote) in listOf(
        Triple(true, day.name, true),
        Triple(true, day.name, false),
        Triple(false, day.name, false),
        Triple(true, day.short, true),
        Triple(true, day.short, false),
        Triple(false, day.short, false),
    )) {
        val (eyebrowText, eyebrowSize) = eyebrow(withWeekday)
        // A note is only counted under a non-empty name, and only when the day has one.
        val note = withNote && name.isNotEmpty() && day.note.isNotEmpty()
        var needed = env.lineHeight(Role.Weekday, eyebrowSize) + numberRow + eclipseLine
        // These paddings (4 before the name, 1 before the note, 3 before the eclipse line) match
        // the ones in PageWords, so changing one means changing both.
        if (name.isNotEmpty()) needed += env.height(Role.Name, name, width) + 4f
        if (note) needed += env.height(Role.Note, day.note, width) + 1f
        if (needed <= room) return WordsPlan(eyebrowText, eyebrowSize, unitSize, name, Int.MAX_VALUE, note)
    }

    val (eyebrowText, eyebrowSize) = eyebrow(false)
    // Fallback: the short name, with no weekday and no note, cut to as many name lines as fit
    // after the eyebrow, the number row, the eclipse line and the name's 4-dp padding. With room
    // 120, a 16-dp eyebrow, a 40-dp number row, no eclipse and a 20-dp name line, that is (120 −
    // 16 − 40 − 4) / 20 = 3 lines. It never drops below 1, even when the room is negative.
    val lines = maxOf(1, ((room - env.lineHeight(Role.Weekday, eyebrowSize) - numberRow - eclipseLine - 4f) / env.lineHeight(Role.Name)).toInt())
    return WordsPlan(eyebrowText, eyebrowSize, unitSize, day.short, lines, false)
}

/** The medium + large head: eyebrow, lunar numeral + unit, festival name with its optional note,
 *  and an eclipse line. The numeral bitmap is passed in already built. */
@Composable
private fun PageWords(page: WidgetPage, plan: WordsPlan, env: FaceEnv, numeral: WidgetArt.Art) {
    val day = page.day
    val paper = env.paper

    Text(plan.eyebrow, style = env.style(Role.Weekday, paper.secondary, plan.eyebrowSize), maxLines = 1)
    Row(modifier = GlanceModifier.padding(top = 2.dp), verticalAlignment = Alignment.Bottom) {
        // The numeral is drawn white so this tint sets its colour; the small face draws its
        // numeral in CONCH and leaves it untinted.
        Image(ImageProvider(numeral.bitmap), day.lunar.toString(), GlanceModifier.size(numeral.width.dp, numeral.height.dp), ContentScale.FillBounds, ColorFilter.tint(paper.primary))
        Spacer(GlanceModifier.width(5.dp))
        Text(page.unit, style = env.style(Role.Meta, paper.secondary, plan.unitSize), maxLines = 1)
    }
    if (plan.name.isNotEmpty()) {
        Text(plan.name, modifier = GlanceModifier.padding(top = 4.dp), style = env.style(Role.Name, paper.rubric), maxLines = plan.nameLines)
        if (plan.note) Text(day.note, modifier = GlanceModifier.padding(top = 1.dp), style = env.style(Role.Note, paper.secondary))
    }
    if (day.eclipse.isNotEmpty()) {
        Text("◍ ${day.eclipse}", modifier = GlanceModifier.padding(top = 3.dp), style = env.style(Role.MetaStrong, paper.eclipse), maxLines = 1)
    }
}

/** The lunar-day numeral for the medium and large heads, drawn white so it can be tinted. */
private fun pageNumeral(env: FaceEnv, lunar: Int): WidgetArt.Art =
    WidgetArt.numeral(env, lunar.toString(), 34f, 300, WHITE, NUMBER_DESCENT)

/** The next day shown in the words column: glyph and name (up to three lines), with the
 *  countdown below. */
@Composable
private fun NextProminent(next: WidgetNext, env: FaceEnv, locale: String, gap: Float) {
    val paper = env.paper
    val lineHeight = env.lineHeight(Role.Name)
    Row(modifier = GlanceModifier.padding(top = gap.dp), verticalAlignment = Alignment.Top) {
        // The lift lowers the 12-dp glyph to the middle of the first name line; an 18-dp line
        // gives a lift of 3.
        Glyph(next.lunar, GLYPH, env, ((lineHeight - GLYPH) / 2).coerceAtLeast(0f))
        Spacer(GlanceModifier.width(4.dp))
        Text(next.short, style = env.style(Role.Name, paper.rubric), maxLines = 3)
    }
    // Start padding 16 is GLYPH plus the 4-dp spacer, which aligns the countdown with the name
    // above it.
    Text(env.shown(Role.Countdown, next.countdown, locale), modifier = GlanceModifier.padding(start = 16.dp, top = 1.dp), style = env.style(Role.Countdown, paper.accent), maxLines = 1)
}

/** The height [NextProminent] takes at [width]. */
private fun prominentHeight(next: WidgetNext, env: FaceEnv, width: Float): Float =
    env.height(Role.Name, next.short, width - GLYPH - 4, maxLines = 3) + 1f + env.lineHeight(Role.Countdown)

/**
 * Layout of the next-day footer: whether the solar date fits beside the name, whether the name and
 * countdown fit one line (otherwise the countdown drops under a two-line name), and its height.
 */
private class FooterPlan(val withDate: Boolean, val oneLine: Boolean, val height: Float)

private fun footerPlan(next: WidgetNext, env: FaceEnv, width: Float, withDate: Boolean, locale: String): FooterPlan {
    val days = env.width(Role.Countdown, env.shown(Role.Countdown, next.countdown, locale))
    val name = env.width(Role.FooterName, next.short)
    val date = env.width(Role.Meta, " · ${next.western}")
    // GLYPH + 10 covers the glyph, its 4-dp spacer and 6 more dp of margin on the line.
    val fixed = GLYPH + 10
    val oneLineHeight = maxOf(env.lineHeight(Role.FooterName), env.lineHeight(Role.Countdown), GLYPH)
    // Order of preference: name, date and countdown on one line; then the same without the date;
    // otherwise a two-line name with the countdown stacked below.
    return if (withDate && fixed + days + name + date <= width) {
        FooterPlan(withDate = true, oneLine = true, oneLineHeight)
    } else if (fixed + days + name <= width) {
        FooterPlan(withDate = false, oneLine = true, oneLineHeight)
    } else {
        // The name wraps in the width left after the glyph and its spacer; the 1 dp is the
        // countdown's top padding.
        val stacked = env.height(Role.FooterName, next.short, width - GLYPH - 4, maxLines = 2) + 1f + env.lineHeight(Role.Countdown)
        FooterPlan(withDate = false, oneLine = false, stacked)
    }
}

@Composable
private fun NextFooter(next: WidgetNext, plan: FooterPlan, env: FaceEnv, locale: String, gap: Float) {
    val paper = env.paper
    val countdown = env.shown(Role.Countdown, next.countdown, locale)
    if (plan.oneLine) {
        Row(modifier = GlanceModifier.fillMaxWidth().padding(top = gap.dp), verticalAlignment = Alignment.CenterVertically) {
            Glyph(next.lunar, GLYPH, env)
            Spacer(GlanceModifier.width(4.dp))
            Text(next.short, style = env.style(Role.FooterName, paper.secondary), maxLines = 1)
            if (plan.withDate) Text(" · ${next.western}", style = env.style(Role.Meta, paper.secondary), maxLines = 1)
            // The weighted spacer pushes the countdown to the right edge.
            Spacer(GlanceModifier.defaultWeight())
            Text(countdown, style = env.style(Role.Countdown, paper.accent), maxLines = 1)
        }
    } else {
        val nameLine = env.lineHeight(Role.FooterName)
        Row(modifier = GlanceModifier.padding(top = gap.dp), verticalAlignment = Alignment.Top) {
            Glyph(next.lunar, GLYPH, env, ((nameLine - GLYPH) / 2).coerceAtLeast(0f))
            Spacer(GlanceModifier.width(4.dp))
            Text(next.short, style = env.style(Role.FooterName, paper.secondary), maxLines = 2)
        }
        // Start padding 16 is GLYPH plus the 4-dp spacer, which aligns the countdown with the
        // name.
        Text(countdown, modifier = GlanceModifier.padding(start = 16.dp, top = 1.dp), style = env.style(Role.Countdown, paper.accent), maxLines = 1)
    }
}

/** The lunar-day glyph: disc, lit part and rim masks, each tinted, lowered by [lift] inside a
 *  slot that grows by the same amount. */
@Composable
private fun Glyph(lunar: Int, size: Float, env: FaceEnv, lift: Float = 0f) {
    val art = remember(env, size, lunar) { WidgetArt.glyph(env, size, lunar) }
    val paper = env.paper
    Box(modifier = GlanceModifier.size(size.dp, (size + lift).dp)) {
        // The box grows by lift and each layer is padded down by the same amount, so all three
        // layers stay size × size and line up.
        val slot = GlanceModifier.fillMaxSize().padding(top = lift.dp)
        Image(ImageProvider(art.disc), null, slot, ContentScale.FillBounds, ColorFilter.tint(paper.glyphShade))
        art.lit?.let { Image(ImageProvider(it), null, slot, ContentScale.FillBounds, ColorFilter.tint(paper.glyphLit)) }
        Image(ImageProvider(art.rim), null, slot, ContentScale.FillBounds, ColorFilter.tint(paper.glyphRim))
    }
}

@Composable
private fun Rule(env: FaceEnv, modifier: GlanceModifier = GlanceModifier.fillMaxWidth()) {
    Box(modifier.height(env.hairline.dp).background(env.paper.rule)) {}
}

/** The face shown when there is no page to draw: a glyph and a message. */
@Composable
private fun PaperMessage(reading: Reading, env: FaceEnv) {
    Box(modifier = root(env, reading, page = true)) {
        Column(modifier = GlanceModifier.fillMaxSize().padding(16.dp)) {
            Glyph(30, 34f, env)
            Text(message(reading, env), modifier = GlanceModifier.padding(top = 8.dp), style = env.style(Role.Message, env.paper.secondary), maxLines = 5)
        }
    }
}

/**
 * Any reading other than Stale shows the generic missing string.
 */
private fun message(reading: Reading, env: FaceEnv): String =
    when (reading) {
        is Reading.Stale -> reading.words
        else -> env.context.getString(R.string.widget_missing)
    }

/**
 * Root chrome: fills the widget as its background, lays the paper drawable under page faces,
 * rounds the corners to the system radius on Android 12+, and opens the app on tap.
 */
private fun root(env: FaceEnv, reading: Reading, page: Boolean): GlanceModifier {
    var frame = GlanceModifier.fillMaxSize().appWidgetBackground()
    // Only page faces get the paper drawable; the small face draws its own ground image.
    if (page) frame = frame.background(ImageProvider(R.drawable.widget_paper))
    // system_app_widget_background_radius exists only from API 31, so older versions keep the
    // frame's own shape.
    val shaped = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        frame.cornerRadius(android.R.dimen.system_app_widget_background_radius)
    } else frame
    return shaped.clickable(actionStartActivity(openIntent(env.context, reading)))
}

private fun openIntent(context: Context, reading: Reading): Intent {
    // NEW_TASK is needed to start an activity from outside an activity. CLEAR_TOP clears anything
    // above an existing MainActivity in its task.
    val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val date = (reading as? Reading.Day)?.page?.day?.date
    // Only a day reading with a non-empty date passes it on; otherwise the app opens without a
    // date.
    if (!date.isNullOrEmpty()) intent.putExtra(Reminders.EXTRA_DATE, date)
    return intent
}
