/*
 * Shows a searchable, filterable list of upcoming days whose content comes from the core. Query
 * and filter live in saveable state. Whenever they, the locale or generation change, an effect
 * asks the core for "upcoming" with locale, query and filter, decodes the JSON into an UpcomingVM
 * and stores it. The layout below reads only that stored model, so the list shows the last
 * successful answer while the field and tabs react at once. Labels come from the messages map and
 * fall back to empty strings while it is null, and a tap on a day row passes its string to open.
 */
package space.quatania.calendar.ui.upcoming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.serialization.json.put
import space.quatania.calendar.app.AppState
import space.quatania.calendar.core.UpcomingVM
import space.quatania.calendar.core.coreJson
import space.quatania.calendar.moon.MoonMath
import space.quatania.calendar.ui.components.DayRowList
import space.quatania.calendar.ui.components.RowTrailing
import space.quatania.calendar.ui.design.FbTypes
import space.quatania.calendar.ui.design.Metric
import space.quatania.calendar.ui.design.MoonGlyph
import space.quatania.calendar.ui.design.Palette
import space.quatania.calendar.ui.design.PrintedRule
import space.quatania.calendar.ui.design.RoleText
import space.quatania.calendar.ui.design.RunningHead
import space.quatania.calendar.ui.design.SectionHead
import space.quatania.calendar.ui.shell.TopBar

/** A 28 dp spacer used as a list item. */
private val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(28.dp))
}

/** The upcoming days, with a search and a filter. */
@Composable
fun UpcomingScreen(state: AppState, open: (String) -> Unit) {
    val locale by state.locale.collectAsStateWithLifecycle()
    // Generation is read only as an effect key, so a change refetches with the same query and
    // filter.
    val generation by state.generation.collectAsStateWithLifecycle()
    val messages by state.messages.collectAsStateWithLifecycle()
    // Query and filter survive recreation through rememberSaveable, but upcoming uses plain
    // remember, so it starts null again and that first load then skips the debounce.
    var query by rememberSaveable { mutableStateOf("") }
    // These values must match the three strings in the tab row, since they are sent unchanged to
    // the core as the filter field.
    var filter by rememberSaveable { mutableStateOf("all") } // all | tsog | festivals
    var upcoming by remember { mutableStateOf<UpcomingVM?>(null) }
    // A change to any key cancels the running block and starts a new one, so quick typing of "ab"
    // cancels the "a" run during its 150 ms delay and only the "ab" request completes.
    LaunchedEffect(query, filter, locale, generation) {
        // Until a locale arrives nothing is fetched, upcoming stays null and no list is drawn.
        val l = locale ?: return@LaunchedEffect
        // Typing is debounced by 150 ms, except for the first load.
        if (upcoming != null) delay(150)
        // A throwing call or a failed decode is caught here, and upcoming keeps its previous
        // value, so the old list stays on screen.
        runCatching {
            val raw = state.core.call("upcoming") {
                put("locale", l); put("query", query); put("filter", filter)
            }
            coreJson.decodeFromString(UpcomingVM.serializer(), raw)
        }
            .onSuccess { upcoming = it }
    }
    // Messages is copied to a local so every null check below reads one stable value.
    val m = messages; val c = Palette.current
    // The filter tabs use this to clear focus and so drop the keyboard when tapped.
    val focus = LocalFocusManager.current
    Column(Modifier.fillMaxSize()) {
        // The running head is blank until the messages map has loaded.
        TopBar { RunningHead(m?.get("view.upcoming.label") ?: "") }
        Column(Modifier.padding(horizontal = Metric.gutter)) {
            // The search is a BasicTextField; its placeholder comes from the message catalogue.
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                textStyle = FbTypes.meta.style(c.ink1),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                cursorBrush = SolidColor(c.lotus),
                decorationBox = { inner ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The placeholder shows only while the query is empty, and inner() is
                        // drawn after it so the cursor and text lie on top.
                        if (query.isEmpty()) RoleText(
                            m?.get("search.placeholder") ?: "",
                            role = FbTypes.meta,
                            color = c.ink3,
                            maxLines = 1
                        )
                        // The decoration box must call inner() or the field draws no text or
                        // cursor.
                        inner()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Metric.target)
                    .semantics { contentDescription = m?.get("search.placeholder") ?: "" }
            )
            // Once text is entered, the printed rule gives way to a 1.5 dp lotus bar as the
            // underline.
            if (query.isEmpty()) PrintedRule() else Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.5.dp)
                    .background(c.lotus)
            )
            // The filter switch; the active filter is marked with the selected semantics.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The tab order is fixed, and each label key is built from the filter value, as in
                // subscribe.feed.tsog.label.
                listOf("all", "tsog", "festivals").forEach { f ->
                    val active = f == filter
                    // A tap sets the filter, which restarts the fetch effect with the new value.
                    RoleText(
                        m?.get("subscribe.feed.$f.label") ?: "",
                        role = FbTypes.eyebrow,
                        color = if (active) c.lotus else c.ink3,
                        modifier = Modifier
                            .clickable(role = Role.Tab) { filter = f; focus.clearFocus() }
                            .semantics { this.selected = active }
                            .padding(horizontal = 4.dp, vertical = 10.dp)
                    )
                }
            }
        }
        // The list is not shown until the core first answers.
        val u = upcoming
        if (u != null) {
            // The empty state needs both zero shown and a message; with zero shown and no message
            // an empty list is drawn instead. A new query or filter starts the list at its top; the
            // section keys would otherwise keep a later month in view.
            if (u.shown == 0 && u.empty != null) Column(
                Modifier
                    .fillMaxSize()
                    .padding(40.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The empty state: a moon glyph and the text.
                MoonGlyph(MoonMath.angle(30), 44.dp)
                Spacer(Modifier.height(16.dp))
                RoleText(
                    u.empty,
                    FbTypes.dek,
                    c.ink2,
                    textAlign = TextAlign.Center
                )
            } else LazyColumn(Modifier.fillMaxSize(), remember(u.query, u.filter) { LazyListState() }) {
                // Section ids serve as item keys, so they must be unique within one answer, since
                // LazyColumn rejects duplicate keys.
                u.sections.forEachIndexed { i, s ->
                    item(key = s.id) {
                        Column {
                            // The first section gets a 12 dp top gap and each later one gets
                            // Metric.sectionGap.
                            SectionHead(
                                s.title,
                                Modifier.padding(horizontal = Metric.gutter),
                                top = if (i == 0) 12.dp else Metric.sectionGap
                            )
                            // Each day row shows a countdown at its end, and a tap hands its
                            // string to open unchanged.
                            DayRowList(s.days, RowTrailing.Countdown, open)
                            // The rule is drawn only between sections, so the last one has none
                            // below it.
                            if (i != u.sections.lastIndex) PrintedRule()
                        }
                    }
                }
                // A 28 dp spacer after the last section keeps the final row clear of the screen's
                // bottom edge.
                item(content = spacerItem)
            }
        }
    }
}
