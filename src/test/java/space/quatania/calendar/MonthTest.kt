/*
 * Exercises the Month tab through MainActivity as a finger would: taps go through semantics click
 * actions, swipes through raw MotionEvents sent to the Compose view. Each test compares the screen
 * with the core's month reply for the same month, read through the app's own core, and with month
 * heads formatted in English. Tapping Month and reading the texts once lays the tab out before any
 * assertion looks at it.
 */
package space.quatania.calendar

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.quatania.calendar.core.MonthVM
import space.quatania.calendar.core.coreJson

/** The Month tab, used as a user would from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MonthTest {
    /**
     * Full English month name and four-digit year, the form the month head is expected in.
     */
    private val head = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)

    /** A finger put down at ([x0], [y]), moved to [x1] and lifted (in dp). */
    private fun drag(a: Activity, x0: Float, x1: Float, y: Float) {
        // Positions are given in dp and scaled to pixels here, so a drag covers the same distance
        // at any density.
        val dp = a.resources.displayMetrics.density
        val view = Host.composeView(a.window.decorView)!!.view
        val t = SystemClock.uptimeMillis()
        // Every event shares the down time t: ten moves 16 ms apart up to 160 ms, then the lift at
        // 176 ms; each event is recycled once dispatched.
        fun send(action: Int, x: Float, at: Long) =
            MotionEvent.obtain(t, t + at, action, x * dp, y * dp, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, x0, 0)
        // Move i sits i/10 of the way along, so the tenth move already reaches x1 before the lift.
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, i * 16L)
        send(MotionEvent.ACTION_UP, x1, 176)
        Host.pump(2)
    }

    /**
     * Reading the texts makes Host.nodes measure and lay out the tab once before the caller
     * asserts.
     */
    private fun month(a: Activity): Activity { Host.tap(a, "Month"); Host.texts(a); return a }

    /**
     * Reads the month through the app's running core, so the expected texts come from the engine
     * the screen uses.
     */
    private fun core(m: YearMonth): MonthVM = runBlocking {
        coreJson.decodeFromString(Host.app.core.call("month") { put("locale", "en"); put("year", m.year); put("month", m.monthValue) })
    }

    @Test
    fun chevronsSwipesAndTheTodayLinkTurnTheMonth() {
        val a = month(Host.launch().get())
        val now = YearMonth.now()
        // Today's short date, found by isToday in the core's month, must be on screen with the
        // head.
        assertTrue(Host.texts(a).containsAll(listOf(head.format(now), core(now).days.first { it.isToday }.dateShort)))
        assertTrue("This month" !in Host.texts(a)) // the link back shows only off the current month
        Host.tap(a, "Next month")
        assertTrue(head.format(now.plusMonths(1)) in Host.texts(a))
        Host.tap(a, "This month")
        assertTrue(head.format(now) in Host.texts(a))
        drag(a, 250f, 130f, 300f) // 120 dp to the left, over the list
        assertTrue(head.format(now.plusMonths(1)) in Host.texts(a))
        // Two rightward drags of 120 dp go back two months, from next month to the previous one.
        drag(a, 70f, 190f, 300f)
        drag(a, 70f, 190f, 300f)
        assertTrue(head.format(now.minusMonths(1)) in Host.texts(a))
        Host.tap(a, "Previous month")
        assertTrue(head.format(now.minusMonths(2)) in Host.texts(a))
    }

    @Test
    fun gridModeShowsTheWeeksAndMarkedDaysAndStaysAfterARestart() {
        val first = Host.launch()
        Host.tap(month(first.get()), "Show as a grid")
        val grid = Host.texts(first.get())
        assertTrue(grid.containsAll(listOf("Mon", "Sun", "Show as a list", "Practice days this month")))
        // The first activity is paused, stopped and destroyed, so the second launch starts anew
        // and the grid can only come from the stored mode, seen as its toggle now offering the
        // list.
        first.pause().stop().destroy()
        val a = month(Host.launch().get())
        assertTrue("Show as a list" in Host.texts(a))
        Host.tap(a, "Show as a list")
        assertTrue("Show as a grid" in Host.texts(a))
    }

    @Test
    fun theMoonRailScrollsToTheTibetanMonthTurnAndARowOpensItsDay() {
        val a = month(Host.launch().get())
        val vm = core(YearMonth.now())
        // First index whose Tibetan month differs from the day before; first throws if the current
        // month has no such turn.
        val ix = (1 until vm.days.size).first { vm.days[it].tibetanMonth != vm.days[it - 1].tibetanMonth }
        val turn = vm.tibetanMonths.first { it.number == vm.days[ix].tibetanMonth }
        // The rail is the strip left of the mode toggle; its days sit in equal cells inside 10 dp ends.
        val dp = a.resources.displayMetrics.density
        fun scrubTo(i: Int) {
            val nodes = Host.nodes(a)
            val toggle = nodes.first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Show as a grid") }.boundsInRoot
            // The rail is the node that clears its children's semantics and whose centre lies
            // within the toggle's vertical span.
            val rail = nodes.first { it.config.isClearingSemantics && it.boundsInRoot.center.y in toggle.top..toggle.bottom }.boundsInRoot
            // The finger goes down 12 dp inside the rail's left edge and moves to the centre of
            // cell i: rail width less 20 dp of ends, over the day count, times i + 0.5, plus the
            // 10 dp left end. A 300 dp rail with 30 days gives 9.33 dp cells, and day 0 sits at
            // 14.67 dp.
            drag(a, rail.left / dp + 12, (rail.left + (rail.width - 20 * dp) / vm.days.size * (i + 0.5f)) / dp + 10, rail.center.y / dp)
        }
        scrubTo(ix)
        // The rail shows the Tibetan month as ordinal · name together with the scrubbed day's
        // short date.
        assertTrue(Host.texts(a).containsAll(listOf("${turn.ordinal} · ${turn.name}", vm.days[ix].dateShort)))
        // A narrower window in the same month: the rail maps the finger to its new, narrower cells.
        val content = a.findViewById<ViewGroup>(android.R.id.content)!!
        // Right padding of a third narrows the space the page lays out in, shrinking the rail's
        // cells; scrubTo reads the bounds afresh on each call.
        content.setPadding(0, 0, content.width / 3, 0)
        Host.pump(1)
        scrubTo(vm.days.lastIndex)
        val end = vm.days.last()
        assertTrue(end.dateShort in Host.texts(a))
        // Tapping the row opens its Day page, recognised by the Back link and the full English
        // date.
        Host.tap(a, end.dateShort)
        assertTrue(Host.texts(a).containsAll(listOf("Back", LocalDate.parse(end.iso).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)))))
    }
}
