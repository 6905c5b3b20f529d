/*
 * Composes the scrolling "More" page, from top to bottom: a language picker, reminder settings,
 * widget steps, about text and a version colophon. Text comes from two sources. MessagesVM keys
 * are read through m.get. Android string resources are read through appString, which uses the
 * locale context that AppLocale provides. Each part reads AppState flows with
 * collectAsStateWithLifecycle and writes back through chosenLocale, setNotify and notifyDenied.
 * Turning reminders on goes through a permission gate in RemindersRows, and the feed and time
 * controls hand a modified copy of NotifySettings back to setNotify.
 */
package space.quatania.calendar.ui.more

import android.Manifest
import android.app.TimePickerDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import space.quatania.calendar.R
import space.quatania.calendar.app.AppState
import space.quatania.calendar.core.MessagesVM
import space.quatania.calendar.core.NotifySettings
import space.quatania.calendar.reminders.Reminders
import space.quatania.calendar.ui.design.FbTypes
import space.quatania.calendar.ui.design.Metric
import space.quatania.calendar.ui.design.Palette
import space.quatania.calendar.ui.design.PrintedRule
import space.quatania.calendar.ui.design.StrongRule
import space.quatania.calendar.ui.design.LotusMark
import space.quatania.calendar.ui.design.RunningHead
import space.quatania.calendar.ui.design.SectionHead
import space.quatania.calendar.ui.design.RoleText
import space.quatania.calendar.ui.shell.TopBar
import java.util.GregorianCalendar

/*
 * The “More” tab: language, the reminders, the widget instructions, about,
 * and the colophon.
 */

/** The locale-configured context app strings resolve against; null outside [AppLocale]. */
val LocalAppStrings = staticCompositionLocalOf<Context?> { null }

/**
 * Resolves against the AppLocale context when one is provided above, otherwise against
 * LocalContext, so outside AppLocale the strings follow the device's locale.
 */
@Composable
fun appString(id: Int): String = (LocalAppStrings.current ?: LocalContext.current).getString(id)

/**
 * Renders its content under a context configured for the chosen locale, so the
 * platform's string resources read from the locale's own values directory. It
 * copies the current configuration and changes only the locale.
 */
@Composable
fun AppLocale(bcp47: String?, content: @Composable () -> Unit) {
    val base = LocalContext.current
    // Keyed only on the tag, so recompositions reuse one configured context until the tag changes.
    val configured = remember(bcp47) {
        // A null tag means no override: the base context itself is used and resources follow the
        // device settings.
        if (bcp47 == null) base
        else base.createConfigurationContext(
            Configuration(base.resources.configuration).apply {
                // The tag is parsed as BCP 47, e.g. "fr-CA" gives language fr and region CA;
                // Locale.forLanguageTag does not throw on an ill-formed tag.
                setLocale(java.util.Locale.forLanguageTag(bcp47))
            },
        )
    }
    // Everything inside content that calls appString now reads from the configured context.
    CompositionLocalProvider(LocalAppStrings provides configured, content)
}

/**
 * @param state the app's observable state.
 */
@Composable
fun MoreScreen(state: AppState) {
    // Until the messages flow holds a value the whole screen, top bar included, renders nothing.
    val m = state.messages.collectAsStateWithLifecycle().value ?: return

    Column(Modifier.fillMaxSize()) {
        TopBar {
            RunningHead(m.get("phone.tab.more"))
        }

        // The scroll modifier comes before the padding, so the padding scrolls with the sections
        // instead of staying fixed at the edges.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Metric.gutter)
                .padding(top = 8.dp),
        ) {
            StrongRule()
            LanguageRow(state, m)
            PrintedRule()
            RemindersRows(state, m)
            WidgetSection(m)
            AboutSection(m)
            Colophon(state)
        }
    }
}

/**
 * Language is a row that opens a dialog listing the locales.
 *
 * @param state                  the state to write the choice to.
 * @param m                      the resolved messages.
 */
@Composable
private fun LanguageRow(state: AppState, m: MessagesVM) {
    val p = Palette.current
    val localesState = state.locales.collectAsStateWithLifecycle()
    var open by remember { mutableStateOf(false) }
    // Returns only after open is remembered, so the dialog flag keeps its slot across compositions
    // whether or not locales are loaded yet.
    val locales = localesState.value ?: return
    // Null when the current code is missing from the list; the row then shows an empty value on
    // the right.
    val current = locales.locales.firstOrNull { it.code == locales.current }

    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Metric.rowMin)
            .clickable(role = Role.Button) { open = true },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoleText(m.get("app.language"), FbTypes.label, p.ink1, modifier = Modifier.weight(1f))
        // The locale's own name, shown dimmer than the label.
        RoleText(current?.native ?: "", FbTypes.meta, p.ink3)
    }

    if (open) {
        Dialog(onDismissRequest = { open = false }) {
            Column(
                Modifier
                    .background(p.paper)
                    .padding(vertical = 12.dp)
                    .widthIn(min = 260.dp),
            ) {
                RoleText(
                    m.get("app.language"),
                    FbTypes.kicker,
                    p.ink1,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                )
                // Each locale is listed under its own name, and the current one is drawn in the
                // lotus colour.
                locales.locales.forEach { loc ->
                    val selected = loc.code == locales.current
                    RoleText(
                        loc.native,
                        FbTypes.label,
                        if (selected) p.lotus else p.ink1,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.RadioButton) {
                                open = false
                                // Tapping the already chosen locale only closes the dialog;
                                // chosenLocale is written only on a real change.
                                if (!selected) state.chosenLocale = loc.code
                            }
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                    )
                }
            }
        }
    }
}

/** Reminder settings: on/off, then which feed and at what time. */
@Composable
private fun RemindersRows(state: AppState, m: MessagesVM) {
    val p = Palette.current
    val ctx = LocalContext.current
    val notify by state.notify.collectAsStateWithLifecycle()
    val denied by state.notifyDenied.collectAsStateWithLifecycle()

    // The permission result and the toggle meet here: enabling is not done
    // until the OS has answered, and granting must then turn it on.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        state.notifyDenied.value = !granted
        // Granting turns reminders on; a refusal sets the denial flag, which shows the notice
        // below.
        if (granted) state.setNotify(notify.copy(enabled = true))
    }

    // Switching off always succeeds without any permission check and leaves the denial flag as it
    // is. Switching on takes one of three paths: on API 33 and later without permission it
    // launches the request and lets the callback finish; below 33 without permission it sets the
    // denial flag and stays off; with permission it clears the flag and enables.
    fun set(v: Boolean) {
        if (!v) { state.setNotify(notify.copy(enabled = false)); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Reminders.permitted(ctx)) {
            ask.launch(Manifest.permission.POST_NOTIFICATIONS); return
        }
        // Reached as false only below API 33, since on 33 and later a missing permission has
        // already returned at the request.
        if (!Reminders.permitted(ctx)) { state.notifyDenied.value = true; return }
        state.notifyDenied.value = false
        state.setNotify(notify.copy(enabled = true))
    }

    // The switch carries the row's label as its content description.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Metric.rowMin)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RoleText(m.get("notify.enable"), FbTypes.label, p.ink1, modifier = Modifier.weight(1f))
        // checked mirrors notify.enabled alone, so a tap shows no change until setNotify updates
        // the flow, and a pending or refused permission leaves it off.
        Switch(
            checked = notify.enabled,
            onCheckedChange = ::set,
            modifier = Modifier.semantics {
                contentDescription = m.get("notify.enable")
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = p.onLotus,
                checkedTrackColor = p.lotus,
                uncheckedThumbColor = p.ink3,
                uncheckedTrackColor = p.paperShade,
                uncheckedBorderColor = p.rule,
            ),
        )
    }

    // The feed and time controls exist only while reminders are on.
    if (notify.enabled) {
        PrintedRule()
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = Metric.rowMin),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both controls receive the whole settings and return a modified copy, which setNotify
            // stores.
            FilterMenu(notify, m, Modifier.weight(1f)) { state.setNotify(it) }
            TimeButton(notify, m) { state.setNotify(it) }
        }
    }

    // A note under the settings, and the denial notice when notifications
    // are not permitted.
    PrintedRule()
    Column(
        Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        RoleText(m.get("phone.notify.note"), FbTypes.metaSmall, p.ink3)
        // The denial notice comes from the app's string resources rather than from the messages.
        if (denied) {
            RoleText(appString(R.string.notify_denied), FbTypes.metaSmall, p.lotus)
        }
    }
}

/**
 * The three feeds offered when reminding, as a text dropdown.
 */
@Composable
private fun FilterMenu(
    notify: NotifySettings,
    m: MessagesVM,
    modifier: Modifier,
    set: (NotifySettings) -> Unit,
) {
    val p = Palette.current
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        // The label key is built from the current filter, e.g. "tsog" reads
        // "subscribe.feed.tsog.label", followed by a down-pointing triangle.
        RoleText(
            m.get("subscribe.feed.${notify.filter}.label") + "  \u25be",
            FbTypes.meta,
            p.lotus,
            modifier = Modifier
                .clickable(role = Role.DropdownList) { open = true }
                .padding(vertical = 12.dp),
        )
        DropdownMenu(open, { open = false }, containerColor = p.paper) {
            // The three feed ids are fixed here. Choosing one writes a copy with that filter even
            // when it is already selected.
            listOf("all", "tsog", "festivals").forEach { id ->
                DropdownMenuItem(
                    text = {
                        Text(
                            m.get("subscribe.feed.$id.label"),
                            style = FbTypes.meta.style(if (id == notify.filter) p.lotus else p.ink1)
                        )
                    },
                    onClick = { open = false; set(notify.copy(filter = id)) },
                )
            }
        }
    }
}

/**
 * The reminder time, as a button that opens the system time picker.
 */
@Composable
private fun TimeButton(notify: NotifySettings, m: MessagesVM, set: (NotifySettings) -> Unit) {
    val p = Palette.current
    val ctx = LocalContext.current
    // Parses an "HH:mm" string, e.g. "07:30" gives 7 and 30.
    val parts = notify.time.split(":").mapNotNull { it.toIntOrNull() }
    // Anything that does not yield exactly two numbers falls back to 20:00: "7", "ab:30" and
    // "07:30:00" each do.
    val (hour, minute) = if (parts.size == 2) parts[0] to parts[1] else 20 to 0

    // Shown in the phone's own 12/24-hour form, as is the picker it opens.
    val shown = android.text.format.DateFormat.getTimeFormat(ctx)
        .format(GregorianCalendar(2001, 0, 1, hour, minute).time)

    // The displayed time is formatted from a calendar whose date part is never shown; only the
    // hour and minute matter.
    RoleText(
        shown,
        FbTypes.meta,
        p.lotus,
        Modifier
            .clickable(role = Role.Button) {
                // Opens at the parsed time. The chosen time is stored zero-padded, e.g. 7 and 5
                // become "07:05", which is the form the parse above reads back.
                TimePickerDialog(
                    ctx,
                    { _, h, mi -> set(notify.copy(time = "%02d:%02d".format(h, mi))) },
                    hour,
                    minute,
                    android.text.format.DateFormat.is24HourFormat(ctx),
                ).show()
            }
            .semantics { contentDescription = m.get("notify.enable") + ": " + shown }
            .padding(horizontal = 4.dp, vertical = 12.dp),
    )
}

/** The widget's instructions, in the app's own language. */
@Composable
private fun WidgetSection(m: MessagesVM) {
    val p = Palette.current
    SectionHead(m.get("phone.widget.heading"))
    RoleText(
        m.get("phone.widget.lead"), FbTypes.prose, p.ink2,
        modifier = Modifier.padding(top = 6.dp),
    )
    Column(
        Modifier.padding(top = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Each step is numbered from its index plus one, so the three resources show as 1, 2 and
        // 3.
        listOf(R.string.widget_step1, R.string.widget_step2, R.string.widget_step3)
            .forEachIndexed { i, id ->
                // Merged so a screen reader reads the numeral and the step as
                // one line.
                Row(
                    Modifier.semantics(mergeDescendants = true) {},
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The minimum width keeps the step texts aligned in one column.
                    BasicText(
                        "${i + 1}",
                        Modifier.widthIn(min = 22.dp),
                        style = FbTypes.stepNumeral.style(p.lotus),
                    )
                    RoleText(
                        appString(id), FbTypes.label, p.ink1,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
    }
}

/** What this app is, its sources, and its offline note. */
@Composable
private fun AboutSection(m: MessagesVM) {
    val p = Palette.current
    SectionHead(m.get("about.heading"))
    Column(
        Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The paragraphs are shown in this order. The haircut and sources paragraphs are joined
        // from pieces with no separator, so any spacing between pieces must be inside the messages
        // themselves. Each scissors character U+2702 then gets the text variation selector U+FE0E
        // appended, asking for the plain glyph instead of an emoji.
        listOf(
            m.get("about.p1"),
            m.get("about.p2"),
            listOf("about.haircutBefore", "about.haircutLink", "about.haircutAfter")
                .joinToString("") { m.get(it) },
            listOf("about.sourcesBefore", "about.sourcesWiki", "about.sourcesMiddle",
                "about.sourcesLicence",
                "about.sourcesLibraryBefore", "about.sourcesLibrary", "about.sourcesLibraryAfter")
                .joinToString("") { m.get(it) },
            m.get("phone.offline"),
        ).forEach { text ->
            RoleText(text.replace("\u2702", "\u2702\ufe0e"), FbTypes.reading, p.ink2)
        }
    }
}

/** The colophon — lotus, version, and the failure, if any. */
@Composable
private fun Colophon(state: AppState) {
    val p = Palette.current
    val ctx = LocalContext.current
    // A non-null value is shown under the version line.
    val failure by state.failure.collectAsStateWithLifecycle()

    // The version name with the version code in parentheses, or the name
    // alone when the two are the same.
    val info = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0) }
    // Both the package info and this string are remembered without keys, so they are computed once
    // while the colophon stays in composition. For example, name "1.4" with code "14" gives "1.4
    // (14)", while name "7" with code "7" gives "7".
    val version = remember {
        // longVersionCode exists from API 28; earlier releases only have the int versionCode.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toString()
        else @Suppress("DEPRECATION") info.versionCode.toString()
        val name = info.versionName
        if (code == name) name ?: "" else "$name ($code)"
    }

    // The colophon closes the page, centred, with the section gap above and
    // below.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = Metric.sectionGap, bottom = Metric.sectionGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StrongRule()
        LotusMark(44.dp, Modifier.padding(top = 24.dp))
        // The app name from resources and the version, joined by a middle dot.
        RoleText(
            "${appString(R.string.app_name)} \u00b7 $version", FbTypes.colophon, p.ink3,
            modifier = Modifier.padding(top = 10.dp),
            textAlign = TextAlign.Center,
        )
        // The failure, if any, shown under the version.
        failure?.let {
            RoleText(
                it, FbTypes.metaSmall, p.ink3,
                modifier = Modifier.padding(top = 12.dp),
                textAlign = TextAlign.Center,
            )
        }
        // Keeps at least 8dp below the last line before the column's bottom padding.
        Spacer(Modifier.heightIn(min = 8.dp))
    }
}
