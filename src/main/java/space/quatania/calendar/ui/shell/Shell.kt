package space.quatania.calendar.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import space.quatania.calendar.R
import space.quatania.calendar.app.AppState
import space.quatania.calendar.core.MessagesVM
import space.quatania.calendar.moon.MoonMath
import space.quatania.calendar.ui.day.DayScreen
import space.quatania.calendar.ui.design.FbTypes
import space.quatania.calendar.ui.design.MoonGlyph
import space.quatania.calendar.ui.design.Palette
import space.quatania.calendar.ui.design.PrintedRule
import space.quatania.calendar.ui.design.RoleText
import space.quatania.calendar.ui.month.MonthScreen
import space.quatania.calendar.ui.more.MoreScreen
import space.quatania.calendar.ui.more.Onboarding
import space.quatania.calendar.ui.more.OnboardingSheet
import space.quatania.calendar.ui.today.TodayScreen
import space.quatania.calendar.ui.upcoming.UpcomingScreen

/** The app shell: content + tab bar. Day is pushed over the tabs, preserving
 *  tab state. Until messages or a failure arrive, only an empty area is shown. */
@Composable
fun Shell(state: AppState) {
    val messages by state.messages.collectAsStateWithLifecycle()
    val failure by state.failure.collectAsStateWithLifecycle()
    val today by state.today.collectAsStateWithLifecycle()
    // Only the tab survives recreation. The stacks are plain remember and start empty again.
    var tab by rememberSaveable { mutableStateOf(AppTab.Today) }
    // Per-tab day stacks: keep each tab's own back history across tab switches;
    // back pops the stack until the tab is at its root, then returns to Today.
    val stacks = remember { mutableStateMapOf<AppTab, List<String>>() }
    val stack = stacks[tab] ?: emptyList()
    // Disabled on Today with an empty stack, so back there goes to the system handler instead.
    BackHandler(enabled = stack.isNotEmpty() || tab != AppTab.Today) {
        if (stack.isNotEmpty()) {
            stacks[tab] = stack.dropLast(1)
        } else {
            tab = AppTab.Today
        }
    }

    // A pending day request: switch to Today with that day open, replacing any open stack.
    val pendingDay by state.pendingDay.collectAsStateWithLifecycle()
    LaunchedEffect(pendingDay) {
        val s = pendingDay ?: return@LaunchedEffect
        // Clear the tab being left first, so a day open there is gone when the user returns to it.
        // Today's stack is then replaced by the single requested day.
        stacks[tab] = emptyList()
        tab = AppTab.Today
        stacks[AppTab.Today] = listOf(s)
        // Clearing the request lets the effect run again with null, which returns at once. The
        // same day can then be requested a second time.
        state.pendingDay.value = null
    }
    // Once messages are available and onboarding is due, stamp it and show the onboarding sheet.
    var onboarding by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Keyed on whether messages exist, not on their value, so this runs once when they first
    // arrive rather than on each update.
    LaunchedEffect(messages != null) {
        if (messages != null && Onboarding.due(context)) {
            // Stamped as the sheet opens, not when it is dismissed.
            Onboarding.stamp(context)
            onboarding = true
        }
    }
    val m = messages
    if (m != null && onboarding) OnboardingSheet(state, m) { onboarding = false }

    // Appends to the current tab's stack. Back then returns through each opened day in order.
    val onOpen: (String) -> Unit = { iso -> stacks[tab] = stack + iso }
    val onSelect: (AppTab) -> Unit = { t ->
        stacks[tab] = emptyList() // leaving a tab closes its day
        stacks[t] = emptyList() // and re-entering a tab starts at its root
        tab = t
    }

    Column(Modifier.fillMaxSize().background(Palette.current.paper)) {
        // A failure alone still shows the screens, with messages null and tab labels falling back
        // to "".
        if (messages == null && failure == null) {
            // Nothing to show yet: the UI depends on messages.
            Box(Modifier.weight(1f))
        } else {
            Box(Modifier.weight(1f), Alignment.TopStart) {
                val day = stack.lastOrNull()
                when {
                    // The first callback replaces the open day instead of pushing, so moving
                    // between days keeps one entry on the stack; the second pops it.
                    day != null -> DayScreen(state, day, { stacks[tab] = stack.dropLast(1) + it }) {
                        stacks[tab] = stack.dropLast(1)
                    }
                    tab == AppTab.Today -> TodayScreen(state, onOpen)
                    tab == AppTab.Month -> MonthScreen(state, onOpen)
                    tab == AppTab.Upcoming -> UpcomingScreen(state, onOpen)
                    else -> MoreScreen(state)
                }
            }

            // Lunar day is null until today is known; the moon glyph then draws at angle 0.0.
            TabBar(tab, messages, today?.lunar, onSelect)
        }
    }
}

/** Top bar: fixed height below the status bar, content centered. */
@Composable
fun TopBar(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxWidth().background(Palette.current.paper).statusBarsPadding().height(52.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
private fun TabBar(tab: AppTab, messages: MessagesVM?, lunarDay: Int?, onSelect: (AppTab) -> Unit) {
    val p = Palette.current
    Column(Modifier.fillMaxWidth().background(p.paper).navigationBarsPadding()) {
        PrintedRule()
        Row(
            Modifier.fillMaxWidth().heightIn(min = 60.dp).selectableGroup(),
            Arrangement.SpaceEvenly,
            // Top-align the tabs: with a fixed glyph slot and a single-line label,
            // every tab's label sits at the same height.
            Alignment.Top,
        ) { AppTab.entries.forEach { t -> TabItem(t, t == tab, messages?.get(t.labelKey) ?: "", lunarDay) { onSelect(t) } } }
    }
}

@Composable
private fun RowScope.TabItem(t: AppTab, active: Boolean, label: String, lunarDay: Int?, onClick: () -> Unit) {
    val p = Palette.current
    val ink = if (active) p.lotus else p.ink3
    Column(
        Modifier.weight(1f)
            .selectable(selected = active, onClick = onClick, role = Role.Tab)
            .padding(top = 8.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Today tab shows today's moon phase. A fixed 26dp slot holds the moon or the
        // icon, so every tab's label starts at the same height.
        Box(Modifier.size(26.dp), Alignment.Center) {
            if (t == AppTab.Today) {
                // Lunar day maps to a phase bin, then to that bin's angle, so nearby days share
                // one drawing.
                MoonGlyph(lunarDay?.let { MoonMath.binAngle(MoonMath.phaseBin(it)) } ?: 0.0, 30.dp, color = ink)
            } else {
                // Today never reaches this branch, so else covers only More.
                val res = when (t) {
                    AppTab.Month -> R.drawable.ic_tab_month
                    AppTab.Upcoming -> R.drawable.ic_tab_upcoming
                    else -> R.drawable.ic_tab_more
                }
                Image(painterResource(res), null, Modifier.size(24.dp), colorFilter = ColorFilter.tint(ink))
            }
        }
        // exactly one line: a tab label that wraps makes that one tab taller than the rest
        RoleText(label, FbTypes.tabLabel, ink, textAlign = TextAlign.Center, maxLines = 1)
    }
}
