/*
 * Tests the Upcoming tab's filters, its search and opening a row. Expected rows come from calling
 * the core's upcoming function directly in English with the same query and filter. The check is
 * that the on-screen rows are the leading rows of that answer, in order, under its first section's
 * title. Typing goes through the search field's SetText semantics action followed by one pump for
 * the debounce.
 */
package space.quatania.calendar

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.quatania.calendar.core.UpcomingVM
import space.quatania.calendar.core.coreJson

/** The Upcoming tab, used as a user would from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class UpcomingTest {
    /**
     * Blocks the test thread on the core call and decodes the answer into the Upcoming view model.
     */
    private fun core(query: String, filter: String): UpcomingVM = runBlocking {
        coreJson.decodeFromString(Host.app.core.call("upcoming") { put("locale", "en"); put("query", query); put("filter", filter) })
    }

    /**
     * Row labels formatted as the screen writes them, for example "in 3 days, 5 Mar".
     */
    private fun rows(vm: UpcomingVM) = vm.sections.flatMap { it.days }.map { "${it.countdown}, ${it.dateShort}" }

    /** The rows on screen are the first the core lists for that query and filter, under its first section. */
    private fun showsFirstOf(a: Activity, vm: UpcomingVM) {
        // Every row label the unfiltered and festivals lists contain. Screen texts outside this
        // set are ignored.
        val any = (rows(core("", "all")) + rows(core("", "festivals"))).toSet()
        val shown = Host.texts(a).filter { it in any }
        // At least two rows must be visible, along with the first section's title.
        assertTrue(shown.toString(), shown.size >= 2 && vm.sections.first().title in Host.texts(a))
        // The visible rows must be the first rows of the expected list, in the same order.
        assertEquals(rows(vm).take(shown.size), shown)
    }

    private fun type(a: Activity, query: String) {
        // The first node accepting SetText is the search field, and the query replaces its whole
        // text.
        Host.nodes(a).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(query))
        Host.pump(1) // past the 150 ms debounce
    }

    @Test
    fun filtersAndASearchNarrowTheComingDaysAndARowOpensItsDay() {
        val a = Host.launch().get()
        Host.tap(a, "Upcoming")
        showsFirstOf(a, core("", "all"))
        Host.tap(a, "Tsog days")
        showsFirstOf(a, core("", "tsog"))
        Host.tap(a, "Great festivals")
        showsFirstOf(a, core("", "festivals"))
        Host.tap(a, "All practice days")
        type(a, "dakini")
        showsFirstOf(a, core("dakini", "all"))
        type(a, "zzzq")
        // A query with no matches shows the core's empty message, which must be present in its
        // answer.
        assertTrue(core("zzzq", "all").empty!! in Host.texts(a))
        // None of the unfiltered rows may still show.
        assertTrue(Host.texts(a).none { it in rows(core("", "all")) })
        type(a, "")
        val next = core("", "all").sections.first().days.first()
        assertTrue(rows(core("", "all")).first() in Host.texts(a))
        Host.tap(a, rows(core("", "all")).first())
        // Opening the first row leads to its day view, with its date written like "5 March 2025".
        assertTrue(Host.texts(a).containsAll(listOf("Back", LocalDate.parse(next.iso).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)))))
    }
}
