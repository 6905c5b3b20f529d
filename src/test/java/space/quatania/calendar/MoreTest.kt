/*
 * Drives the More tab and the first-run sheet through the launched MainActivity and checks what
 * the screen or the top dialog shows. Dialog content is read as semantics nodes from the latest
 * dialog's window. Taps go through Host helpers. Language tests also check the stored choice from
 * outside the activity. They build a fresh AppState after destroying the activity, so a restart
 * can be imitated without a new process. One test edits the cached messages file and records every
 * value the messages flow takes. This shows that the cached copy comes before the core's answer.
 */
package space.quatania.calendar

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import space.quatania.calendar.app.AppState
import space.quatania.calendar.core.CoreService

/** The More tab (language, widget steps, about, colophon) and the first run's sheet, used as a user would. */
@RunWith(RobolectricTestRunner::class)
class MoreTest {
    /**
     * The three widget instruction strings. Both the More tab and the first-run sheet must show
     * all of them.
     */
    private val steps = listOf(R.string.widget_step1, R.string.widget_step2, R.string.widget_step3)

    /** Texts and descriptions of the dialog on top (language list, first-run sheet); empty when none shows. */
    private fun dialog(): List<SemanticsNode> {
        // getLatestDialog can return a dialog that has already been dismissed, so only one still
        // showing counts. Otherwise the result is an empty list rather than null.
        val d = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        return Host.nodes(d.window!!.decorView)
    }

    /**
     * A node matches on either its visible text or any of its content descriptions. This lets
     * icon-only buttons be found by label too.
     */
    private fun labels(n: SemanticsNode) = listOf(Host.text(n)) + (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /**
     * Fails with NoSuchElementException when no node in the showing dialog carries the label.
     */
    private fun tapInDialog(label: String) = Host.click(dialog().first { label in labels(it) })

    /**
     * Opens the row's dialog (the language list) and then taps the option in it.
     */
    private fun pick(a: android.app.Activity, row: String, language: String) { Host.tap(a, row); tapInDialog(language) }

    @Test
    fun widgetStepsAboutAndTheColophonWithTheVersion() {
        val a = Host.launch().get()
        Host.tap(a, "More")
        assertTrue(Host.texts(a).containsAll(steps.map(a::getString) + listOf("Language", "English", "About", "Buddhist Calendar · 1.0 (1)")))
    }

    @Test
    @Config(qualifiers = "uk")
    fun theLanguageFollowsTheDevice() {
        val a = Host.launch().get()
        Host.tap(a, "Більше")
        // With the device qualifier uk and no stored choice, the app's locale state takes the
        // device's language.
        assertEquals("uk", Host.app.state.locale.value)
        assertTrue(Host.texts(a).containsAll(listOf("Мова", "Українська", "Торкніться й утримуйте порожнє місце на головному екрані.")))
    }

    @Test
    fun aPickedLanguageSwitchesTheWholeAppAndStaysAfterARestart() {
        val first = Host.launch()
        val a = first.get()
        Host.tap(a, "More")
        pick(a, "Language", "Українська")
        assertTrue(Host.texts(a).containsAll(listOf("Сьогодні", "Мова", "Торкніться й утримуйте порожнє місце на головному екрані.", "Буддійський календар · 1.0 (1)")))
        Host.tap(a, "Сьогодні")
        // Opens the first upcoming row by the same "countdown, dateShort" label the row shows. The
        // back label confirms the day view is in the chosen language too.
        val row = Host.app.state.today.value!!.upcoming.first()
        Host.tap(a, "${row.countdown}, ${row.dateShort}")
        assertTrue("Назад" in Host.texts(a))
        // Destroys the activity before the new AppState is built, so nothing from the running
        // screens keeps the old messages.
        first.pause().stop().destroy()
        val state = AppState(Host.app, Host.app.core) // a new process reads fb.locale
        state.refresh()
        // pump returns whether the condition became true. The restart passes only once the fresh
        // state has loaded messages whose locale is "uk".
        assertTrue(Host.pump { state.messages.value?.locale == "uk" })
        assertTrue("Сьогодні" in Host.texts(Host.launch().get()))
    }

    @Test
    fun theCachedCopyShowsUntilTheCoreAnswers() {
        val a = Host.launch().get()
        Host.tap(a, "More")
        // The generation value before the switch. Waiting for it to grow means a load has
        // completed after the Ukrainian choice.
        val loads = Host.app.state.generation.value
        pick(a, "Language", "Українська")
        assertTrue(Host.pump { Host.app.state.generation.value > loads })
        Host.pump(2)
        // The copy kept from the Ukrainian visit, marked to tell it from the core's answer.
        val cached = File(Host.app.filesDir, "fbcore/messages-uk.json")
        // Edits one value in the stored file, so a value read from the cache can be told apart
        // from the core's by its suffix.
        cached.writeText(cached.readText().replace("\"Більше\"", "\"Більше (cached)\""))
        // A new process: its core starts in the background while the stored choice loads.
        val state = AppState(Host.app, CoreService(Host.app))
        val seen = ArrayList<String?>()
        // Dispatchers.Unconfined runs the collector without a dispatch, so each value is appended
        // as soon as the flow delivers it.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { state.messages.collect { seen += it?.get("phone.tab.more") } }
        state.refresh()
        assertTrue(Host.pump { state.messages.value?.get("phone.tab.more") == "Більше" })
        watch.cancel()
        // The recorded order is the rule under test. It starts with null before anything loads,
        // then the cached copy, and last the core's answer replacing it.
        assertEquals(listOf(null, "Більше (cached)", "Більше"), seen)
    }

    @Test
    fun theFirstRunSheetOffersRemindersThenTheWidgetOnce() {
        val first = Host.launch()
        // A fresh launch opens the sheet at its reminders step.
        assertTrue(dialog().any { "Reminders" in labels(it) })
        // Declining reminders moves the sheet on to the widget steps rather than closing it.
        tapInDialog("Not now")
        assertTrue(dialog().flatMap(::labels).containsAll(steps.map(first.get()::getString)))
        tapInDialog("Done")
        // After Done no dialog is showing.
        assertTrue(dialog().isEmpty())
        first.pause().stop().destroy()
        Host.launch()
        // The second launch shows no sheet, so the sheet is offered once.
        assertTrue(dialog().isEmpty())
    }
}
