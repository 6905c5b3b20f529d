/*
 * Tests the Today screen against the core's view model, including scrubbing and stepping through
 * days and reacting to a time zone change. The file also holds shared helpers for the other tests.
 * These cover reading screen texts with no-break spaces made plain, closing an activity the way
 * the system does, and calling the core from the main looper. A further helper dispatches a
 * synthetic finger drag to the Compose view. The day plate is found as the first semantics node
 * carrying custom actions. Its state description is what a screen reader announces for the day
 * under the finger or the step.
 */
package space.quatania.calendar

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import java.util.TimeZone
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import space.quatania.calendar.core.CoreService
import space.quatania.calendar.core.DaysVM
import space.quatania.calendar.core.coreJson

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private lateinit var app: ActivityController<MainActivity>

    @After
    fun closeApp() = close(app)

    @Test
    fun todayShowsTheDayAndTheWindowOpensIt() {
        val activity = Host.launch().also { app = it }.get()
        val vm = Host.app.state.today.value!!
        val texts = shown(activity)
        // Every field of the view model that should reach the screen, including optional notes,
        // and the first observance and date of each upcoming row.
        val want = listOf(vm.lunar.toString(), vm.unit, vm.moon, vm.label, vm.date, vm.year.label, vm.weekday,
            vm.weekdayTibetan.script, vm.weekdayTibetan.latin, vm.weekdayTibetan.planet) +
            vm.observances.map { it.title } + listOfNotNull(vm.haircut?.text, vm.eclipse?.text, vm.skipped) +
            vm.upcomingTitle + vm.upcoming.flatMap { listOf(it.observances.first().title, it.dateShort) }
        // contains rather than equality, since a screen text may join several of these values.
        want.forEach { s -> assertTrue(s, texts.any { it.contains(s) }) }
        Host.tap(activity, vm.date)
        assertTrue(shown(activity).containsAll(listOf("Back", vm.date)))
        assertFalse(vm.upcomingTitle in shown(activity))
    }

    @Test
    fun scrubAndStepsShowTheDaysAround() {
        val activity = Host.launch().also { app = it }.get()
        val vm = Host.app.state.today.value!!
        // 30 days before, today, and 30 after, so the list holds 61 days and today sits at index
        // 30.
        val days = coreJson.decodeFromString(DaysVM.serializer(),
            core("days") { put("locale", Host.app.state.locale.value); put("around", vm.iso); put("before", 30); put("after", 30) }).days
        // The scrub's distance per day: 22 dp converted to pixels.
        val perDay = 22 * activity.resources.displayMetrics.density
        val window = plate(activity).boundsInRoot
        // The drag starts 80 px below the plate's top, held so the scrub starts. Moving 5 days
        // right must show index 35, today + 5. The next move of 40 back gives a net 35 back, which
        // overshoots the 30 fetched days. The assertion expects the earliest of them, index 0.
        drag(activity, window.center.x, window.top + 80, listOf(5 * perDay, -40 * perDay), hold = true) { i ->
            assertEquals(days[if (i == 0) 35 else 0].a11y, readOut(activity))
            assertTrue(days[if (i == 0) 35 else 0].lunar.toString() in shown(activity))
        }
        // After the finger lifts, the announced day must clear to null, and the plate returns to
        // today.
        Host.pump(10) { readOut(activity) == null }
        assertTrue(vm.lunar.toString() in shown(activity))
        val m = Host.app.state.messages.value!!
        // Stepping next from today gives index 31. Two steps back from there give index 29.
        step(activity, m.get("nav.nextDay"))
        assertEquals(days[31].a11y, readOut(activity))
        step(activity, m.get("nav.previousDay")); step(activity, m.get("nav.previousDay"))
        assertEquals(days[29].a11y, readOut(activity))
        Host.tap(activity, vm.date)
        assertTrue("Back" in shown(activity))
    }

    @Test
    fun aNewZoneReloadsToday() {
        val activity = Host.launch().also { app = it }.get()
        // A zone different from the current default, so setting it is a real change.
        val zone = if (TimeZone.getDefault().id == "Pacific/Kiritimati") "Pacific/Pago_Pago" else "Pacific/Kiritimati"
        val before = TimeZone.getDefault()
        // The default zone is global to the JVM, so it is restored even when an assertion fails.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(zone))
            assertTrue(Host.pump { Host.app.state.today.value?.zone == zone })
            val vm = Host.app.state.today.value!!
            // After the change, today's ISO date must equal the device's date in the new zone.
            assertEquals(CoreService.deviceIsoDate(), vm.iso)
            assertTrue(Host.pump { vm.date in shown(activity) })
        } finally {
            TimeZone.setDefault(before)
        }
    }

    private fun plate(activity: Activity) = Host.nodes(activity).first { SemanticsActions.CustomActions in it.config }

    /**
     * Pumps first so that a pending recomposition shows in the state description. The result is
     * null while no day is being announced.
     */
    private fun readOut(activity: Activity): String? {
        Host.pump(1)
        return plate(activity).config.getOrNull(SemanticsProperties.StateDescription)
    }

    private fun step(activity: Activity, label: String) {
        // Runs the custom action whose label matches, the way an accessibility service would. It
        // throws if the plate has no action with that label.
        plate(activity).config[SemanticsActions.CustomActions].first { it.label == label }.action()
        Host.pump(1)
    }
}

/** The screen's texts, with the held (no-break) spaces around dots read as plain ones. */
internal fun shown(activity: Activity) = Host.texts(activity).map { it.replace('\u00A0', ' ') }

/**
 * Closes the app as the system does. Robolectric empties the looper between tests, and a frame
 * Compose still had queued there is lost and stalls the next test's screens.
 */
internal fun close(controller: ActivityController<MainActivity>) {
    // The lifecycle calls run in the system's order. The following pump lets Compose finish the
    // frames queued by the teardown.
    controller.pause().stop().destroy()
    Host.pump(1)
}

/** Answers the core's [fn] as the screens ask it, on the main looper. */
internal fun core(fn: String, args: JsonObjectBuilder.() -> Unit): String {
    var out: String? = null
    // Launched on the main dispatcher like the screens' own calls. pump then runs the looper until
    // the answer arrives, and checkNotNull fails if it never does.
    MainScope().launch { out = Host.app.state.core.call(fn, args) }
    Host.pump { out != null }
    return checkNotNull(out)
}

/**
 * A finger on the screen: down at ([x], [y]), held past the long-press timeout when [hold], moved
 * by each of [moves] horizontally in small steps, [during] run after each move with its index.
 */
internal fun drag(activity: Activity, x: Float, y: Float, moves: List<Float>, hold: Boolean = false, during: (Int) -> Unit = {}) {
    val view = Host.composeView(activity.window.decorView)!!.view
    // The same down time goes on every event, so the view sees one continuous gesture.
    val down = SystemClock.uptimeMillis()
    fun send(action: Int, at: Float) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
        // The extra pump after the down event is what holds the finger in place before moving,
        // when hold is set.
        if (action == MotionEvent.ACTION_DOWN && hold) Host.pump(1)
        // Each event advances the main looper by 16 ms, about one frame, so gesture and animation
        // time pass as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }
    send(MotionEvent.ACTION_DOWN, x)
    var at = x
    moves.forEachIndexed { i, by ->
        repeat(10) { at += by / 10; send(MotionEvent.ACTION_MOVE, at) }
        during(i)
    }
    send(MotionEvent.ACTION_UP, at)
}

