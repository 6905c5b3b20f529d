/*
 * Drives MainActivity opened on a date under Robolectric: the Day page of a lunar eclipse must
 * show the core's texts, step on by its next link, swipe back, take another date by a new intent,
 * and return to Today. Expected texts come from the core's day reply in the app's current locale,
 * so the screen is checked against the same view model the page renders.
 */
package space.quatania.calendar

import android.content.Intent
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import space.quatania.calendar.core.DayVM
import space.quatania.calendar.core.coreJson

@RunWith(RobolectricTestRunner::class)
class DayTest {
    /**
     * Held in a field so closeApp can close the activity even when an assertion fails partway.
     */
    private lateinit var app: ActivityController<MainActivity>

    @After
    fun closeApp() = close(app)

    @Test
    fun aDateOpensItsDayThatStepsSwipesAndGoesBack() {
        val activity = Host.launch("2025-03-14").also { app = it }.get()
        val vm = day("2025-03-14")
        assertEquals(listOf("lunar", "total"), listOf(vm.eclipse?.body, vm.eclipse?.kind))
        val texts = shown(activity)
        (listOf(vm.title, vm.heading, vm.weekdayLong, "◍ ${vm.eclipse!!.text}", vm.eclipse!!.peakText, vm.prev.date, vm.next.date) +
            vm.observances.flatMap { listOfNotNull(it.title, it.note, it.detail) } + vm.facts.map { it.label })
            .forEach { assertTrue(it, it in texts) }

        Host.tap(activity, vm.next.label)
        assertTrue(Host.pump { day(vm.next.iso).heading in shown(activity) })
        drag(activity, 100f, 300f, listOf(activity.window.decorView.width * 0.4f))
        // After the swipe the first day's heading must be showing again, undoing the step the next
        // link took.
        assertTrue(Host.pump { vm.heading in shown(activity) })

        // newIntent hands a date to the activity already running, as a notification or widget does
        // when the app is open.
        app.newIntent(Intent(activity, MainActivity::class.java).putExtra(Host.DATE, "2026-08-12"))
        val solar = day("2026-08-12")
        assertEquals(listOf("solar", "total"), listOf(solar.eclipse?.body, solar.eclipse?.kind))
        assertTrue(Host.pump { "◍ ${solar.eclipse!!.text}" in shown(activity) })

        Host.tap(activity, "Back")
        val today = Host.app.state.today.value!!
        // Back from a day opened by intent lands on Today, recognised by the upcoming title held
        // in the app's state.
        assertTrue(Host.pump { today.upcomingTitle in shown(activity) })
    }

    private fun day(iso: String): DayVM = coreJson.decodeFromString(DayVM.serializer(),
        core("day") { put("locale", Host.app.state.locale.value); put("date", iso) })
}
