package space.quatania.calendar.ui.month

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.serialization.json.put
import space.quatania.calendar.R
import space.quatania.calendar.app.AppState
import space.quatania.calendar.core.DayRowVM
import space.quatania.calendar.core.MessagesVM
import space.quatania.calendar.core.MonthRef
import space.quatania.calendar.core.MonthVM
import space.quatania.calendar.core.TibetanMonthVM
import space.quatania.calendar.core.coreJson
import space.quatania.calendar.ui.components.DayRow
import space.quatania.calendar.ui.components.DayRowList
import space.quatania.calendar.ui.components.RowTrailing
import space.quatania.calendar.ui.design.FbTypes
import space.quatania.calendar.ui.design.Metric
import space.quatania.calendar.ui.design.Palette
import space.quatania.calendar.ui.design.PracticeMarkKind
import space.quatania.calendar.ui.design.PracticeMark
import space.quatania.calendar.ui.design.PrintedRule
import space.quatania.calendar.ui.design.RunningHead
import space.quatania.calendar.ui.design.SectionHead
import space.quatania.calendar.ui.design.StrongRule
import space.quatania.calendar.ui.design.RoleText
import space.quatania.calendar.ui.shell.TopBar

/** A list item: a printed rule followed by 28dp of space. */
private val printedRuleItem: @Composable LazyItemScope.() -> Unit = {
    PrintedRule()
    Spacer(Modifier.height(28.dp))
}

/** Saves the viewed month as `[year, month]`, or an empty array for "on today" (null). */
private val monthRefSaver = Saver<MonthRef?, IntArray>(
    save = { if (it != null) intArrayOf(it.year, it.month) else IntArray(0) },
    restore = { if (it.size == 2) MonthRef(it[0], it[1]) else null },
)

/** Replaces each "{name}" placeholder in the message for [key] with its value. */
fun MessagesVM.format(key: String, vararg params: Pair<String, String>): String =
    params.fold(get(key)) { acc, (k, v) -> acc.replace("{$k}", v) }

/** Month tab: the viewed month's running head with paging chevrons, and a list/grid toggle
 *  saved in the preferences. */
@Composable
fun MonthScreen(state: AppState, open: (String) -> Unit) {
    val locale by state.locale.collectAsStateWithLifecycle()
    val gen by state.generation.collectAsStateWithLifecycle()
    val messages by state.messages.collectAsStateWithLifecycle()
    val today by state.today.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Opens on today's month. The viewed month survives recreation as `[year, month]`
    // (null = "on today").
    val todayRef = today?.iso?.let { MonthRef(it.substring(0, 4).toInt(), it.substring(5, 7).toInt()) }
    // Null follows `todayRef`, so the view moves with today until the user pages away.
    var ref by rememberSaveable(stateSaver = monthRefSaver) { mutableStateOf<MonthRef?>(null) }
    val shownRef = ref ?: todayRef
    // Not saveable. After recreation the month is fetched again, and the previous month stays on
    // screen while the next one loads.
    var month by remember { mutableStateOf<MonthVM?>(null) }
    var mode by remember { mutableStateOf(loadMode(context)) }
    // Day the list scrolls to after a tap on the rail.
    var focusTarget by remember { mutableStateOf<String?>(null) }
    // The rail's highlighted day; starts on today.
    var thumbDay by remember(month?.id) {
        // Reset whenever the month id changes. It is null when the month holds no today.
        mutableStateOf(month?.days?.firstOrNull { it.isToday }?.iso)
    }

    // Refetches when the viewed month, locale or generation changes. Nothing is fetched until both
    // the locale and a month ref are known.
    LaunchedEffect(shownRef, locale, gen) {
        val loc = locale ?: return@LaunchedEffect
        val r = shownRef ?: return@LaunchedEffect
        runCatching {
            coreJson.decodeFromString<MonthVM>(
                state.core.call("month") {
                    put("locale", loc); put("year", r.year); put("month", r.month)
                },
            )
        }.onSuccess { month = it }
    }

    val m = month
    val words = messages
    val p = Palette.current
    Column(Modifier.fillMaxSize()) {
        TopBar {
            // Back-to-today link at the start, the title centered, the chevrons at the end.
            Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // Shown only while another month than the current one is viewed.
                if (m != null && !m.isCurrent && words != null) {
                    BasicText(
                        words.get("today.label"),
                        Modifier.align(Alignment.CenterStart)
                            .clickable(role = Role.Button) { ref = todayRef }
                            .padding(horizontal = 12.dp, vertical = 12.dp)
                            .semantics {
                                // Strips arrow glyphs and spaces from both ends so the spoken
                                // label has no arrow.
                                contentDescription = words.get("nav.backToCurrentMonth").trim('←', ' ')
                            },
                        style = FbTypes.button.style(p.lotus),
                    )
                }
                RunningHead(
                    m?.title ?: words?.get("phone.tab.month").orEmpty(),
                    Modifier.align(Alignment.Center),
                    m?.subtitle,
                )
                Row(Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.Top) {
                    // The chevrons do nothing until a month is loaded.
                    Chevron(R.drawable.ic_chevron_left, words?.get("nav.previous").orEmpty()) { m?.let { ref = it.prev } }
                    Chevron(R.drawable.ic_chevron_right, words?.get("nav.next").orEmpty()) { m?.let { ref = it.next } }
                }
            }
        }

        // The moon rail (list mode only) beside the list/grid toggle.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Metric.gutter).padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
          if (mode == MonthMode.List && m != null) {
            // The first callback only scrolls the list. The second also moves the rail's
            // highlight.
            MoonRail(
                m,
                thumbDay,
                { d -> focusTarget = d.iso },
                { d -> focusTarget = d.iso; thumbDay = d.iso },
                Modifier.weight(1f),
            )
          }
            // The toggle shows and announces the mode it switches to.
            val next = if (mode == MonthMode.List) MonthMode.Grid else MonthMode.List
            Box(
                Modifier.size(Metric.target).clip(CircleShape)
                    .clickable(role = Role.Button) { mode = next; saveMode(context, next) }
                    .semantics { contentDescription = words?.get(if (next == MonthMode.Grid) "view.grid.label" else "view.list.label").orEmpty() },
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painterResource(if (next == MonthMode.Grid) R.drawable.ic_tab_month else R.drawable.ic_list),
                    null,
                    Modifier.size(22.dp),
                    colorFilter = ColorFilter.tint(p.ink1),
                )
            }
        }

        // A horizontal swipe turns the month; a vertical one still scrolls the list.
        if (m != null && words != null) {
            // Keyed on the month id so the gesture restarts with the new month's `next` and
            // `prev`. Without the key, later swipes would still page from the first month
            // captured.
            val paged = Modifier.pointerInput(m.id) {
                // Reset on each drag start so one gesture's distance never carries into the next.
                var drag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onHorizontalDrag = { _, dx -> drag += dx },
                    onDragEnd = {
                        val threshold = 80.dp.toPx()
                        when {
                            drag < -threshold -> ref = m.next // left → next
                            drag > threshold -> ref = m.prev // right → previous
                        }
                    },
                )
            }
            when (mode) {
                MonthMode.List -> MonthList(m, open, paged, focusTarget)
                MonthMode.Grid -> MonthGrid(m, words, open, paged)
            }
        }
    }
}

/** A round month chevron: small glyph on a full-size touch target. */
@Composable
private fun Chevron(icon: Int, label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(Metric.target)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // No description here, because the surrounding Box carries the label.
        Image(painterResource(icon), null, Modifier.size(22.dp), colorFilter = ColorFilter.tint(Palette.current.ink1))
    }
}

/** List mode: a lazy column of the month's days. It opens two rows above today and animates
 *  to [focus] whenever that changes. */
@Composable
private fun MonthList(vm: MonthVM, open: (String) -> Unit, modifier: Modifier, focus: String?) {
    val todayIx = vm.days.indexOfFirst { it.isToday }
    val list = rememberLazyListState(maxOf(0, todayIx - 2))
    // The list state keeps its position across months, so each new month re-scrolls to two rows
    // above today, or to the top when today is not in it.
    LaunchedEffect(vm.id) { list.scrollToItem(if (todayIx >= 0) maxOf(0, todayIx - 2) else 0) }
    LaunchedEffect(focus) {
        val ix = vm.days.indexOfFirst { it.iso == focus }
        // Lands one row above the target. A null or unknown focus gives -1 and no scroll. Tapping
        // the same day again does not rescroll, because the key is unchanged.
        if (ix >= 0) list.animateScrollToItem(maxOf(0, ix - 1))
    }
    LazyColumn(modifier.fillMaxSize(), list) {
        vm.days.forEachIndexed { ix, day ->
            item(key = day.iso) {
                Column {
                    if (ix > 0) {
                        PrintedRule()
                        // A new Tibetan month starts on this row: print its heading.
                        val prev = vm.days[ix - 1]
                        if (day.tibetanMonth != prev.tibetanMonth) {
                            // Prints no heading when the new month number is not in
                            // `tibetanMonths`. The first row never gets one.
                            vm.tibetanMonths.firstOrNull { it.number == day.tibetanMonth }?.let { MonthTurn(it) }
                        }
                    }
                    DayRow(day, RowTrailing.Date, open)
                }
            }
        }
        // A closing rule under the last day.
        item(content = printedRuleItem)
    }
}

/** Heading where the list crosses into a new Tibetan month: a strong rule, then the month's
 *  ordinal and name. */
@Composable
private fun MonthTurn(tibetanMonth: TibetanMonthVM) {
    Column(
        Modifier.fillMaxWidth().padding(top = 28.dp).padding(horizontal = Metric.gutter),
    ) {
        StrongRule()
        RoleText(
            "${tibetanMonth.ordinal} \u00b7 ${tibetanMonth.name}",
            FbTypes.kicker,
            Palette.current.ink1,
            Modifier.padding(top = Metric.ruleToKicker, bottom = Metric.kickerToContent).semantics { heading() },
        )
    }
}

/** Grid mode: the weekday header, 7-column weeks after the leading blanks, the legend, and the
 *  marked days listed below. */
@Composable
private fun MonthGrid(vm: MonthVM, messages: MessagesVM, open: (String) -> Unit, modifier: Modifier) {
    val p = Palette.current
    // Iso dates of the marked days.
    val marked = vm.marked.toSet()
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 10.dp, bottom = 28.dp)) {
        Column(Modifier.padding(horizontal = Metric.gutter)) {
            Row(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                vm.weekdayHeaders.forEach {
                    RoleText(it, FbTypes.weekdayHead, p.ink3, Modifier.weight(1f), TextAlign.Center, 1)
                }
            }
            // Rule under the weekday header.
            PrintedRule(Modifier.padding(bottom = 6.dp))

            // The leading nulls are the blanks before day 1. For example, with 2 blanks the first
            // week shows 5 days.
            val cells: List<DayRowVM?> = List(vm.leading) { null } + vm.days
            cells.chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth().padding(bottom = 2.dp), verticalAlignment = Alignment.Top) {
                    week.forEach { day ->
                        Box(Modifier.weight(1f)) {
                            if (day != null) GridCell(
                                day,
                                monthStart = monthStart(vm, messages, cells.indexOf(day) - vm.leading),
                                onClick = { open(day.iso) },
                            )
                        }
                    }
                    // Pads the short last week so every cell keeps a seventh of the width. For
                    // example, 2 blanks and 30 days make 32 cells, so the last week has 4 cells
                    // and gets 3 fillers.
                    repeat(7 - week.size) { Box(Modifier.weight(1f)) }
                }
            }
            // Legend for the cell marks.
            RoleText(vm.legend, FbTypes.metaSmall, p.ink3, Modifier.padding(top = 12.dp))
        }

        // The marked days, listed under their section head.
        val marks = vm.days.filter { it.iso in marked }
        if (marks.isNotEmpty()) {
            SectionHead(vm.markedTitle, Modifier.padding(horizontal = Metric.gutter))
            DayRowList(marks, RowTrailing.Date, open)
            PrintedRule()
        }
    }
}

/** Label and spoken text for a cell whose day starts a Tibetan month, or null. [ix] is the
 *  index into the month's days. */
private fun monthStart(month: MonthVM, messages: MessagesVM, ix: Int): Pair<String, String>? {
    // A negative index means the day was not found among the cells, so no label is shown.
    if (ix < 0) return null
    val d = month.days[ix]
    val prev = if (ix > 0) month.days[ix - 1] else null
    // A day begins a Tibetan month when its lunar number drops below the previous day's or its
    // month number changes. The first day of the western month has no previous day, so it counts
    // only when it is lunar day 1 and `repeated` is null.
    val begins = if (prev != null) d.lunar < prev.lunar || d.tibetanMonth != prev.tibetanMonth else d.lunar == 1 && d.repeated == null
    if (!begins) return null
    // Fills the "{n}" placeholder with the Tibetan month number, in both the shown and the spoken
    // message.
    val n = "n" to d.tibetanMonth.toString()
    return messages.format("grid.monthStart", n) to messages.format("grid.monthStartSpoken", n)
}

/** One grid cell: the western numeral (on the today disc), beneath it the lunar day or the
 *  month-start label, then the day's marks. */
@Composable
private fun GridCell(vm: DayRowVM, monthStart: Pair<String, String>?, onClick: () -> Unit) {
    val p = Palette.current
    Column(
        Modifier.fillMaxWidth().heightIn(min = Metric.cellMin)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = listOfNotNull(vm.a11y, monthStart?.second).joinToString(", ") }
            .padding(top = 3.dp, bottom = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Box(
            Modifier.size(Metric.todayDisc).clip(CircleShape).background(if (vm.isToday) p.todayDisc else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // The western day numeral, strong on today or a festival day.
            BasicText(
                vm.westernDay.toString(),
                style = (if (vm.isToday || vm.festival) FbTypes.gridNumeralStrong else FbTypes.gridNumeral)
                    .style(if (vm.isToday) p.onTodayDisc else if (vm.festival) p.lotus else p.ink1),
            )
        }
        // The month-start label takes the place of the lunar numeral.
        if (monthStart != null) {
            RoleText(monthStart.first, FbTypes.monthStart, p.ink1, maxLines = 1)
        } else {
            BasicText(vm.lunar.toString(), style = FbTypes.gridLunar.style(if (vm.isToday) p.ink1 else p.ink3))
        }
        // Eclipse, festival or practice marks.
        Row(
            Modifier.height(7.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (vm.eclipse != null) PracticeMark(PracticeMarkKind.Eclipse)
            // A festival mark replaces the practice mark. The eclipse mark is shown independently
            // of both.
            if (vm.festival) PracticeMark(PracticeMarkKind.Festival)
            else if (vm.marked) PracticeMark(PracticeMarkKind.Practice)
        }
    }
}

private const val MODE_KEY = "fb.monthMode"
/**
 * Any stored value other than "grid", including none, gives list mode.
 */
private fun loadMode(context: Context): MonthMode =
    if (context.getSharedPreferences("fb", Context.MODE_PRIVATE).getString(MODE_KEY, "list") == "grid") MonthMode.Grid else MonthMode.List

private fun saveMode(context: Context, mode: MonthMode) {
    // `apply()` writes in the background without blocking the click.
    context.getSharedPreferences("fb", Context.MODE_PRIVATE).edit()
        .putString(MODE_KEY, if (mode == MonthMode.Grid) "grid" else "list").apply()
}
