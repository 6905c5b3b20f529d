/*
 * Checks the tab bar and back navigation in MainActivity. Each tab is tapped and one message known
 * to belong to its screen must appear. The test then opens a day from Upcoming and presses back
 * three times. The first back returns to Upcoming, the second returns to Today, and the third
 * finishes the activity.
 */
package space.quatania.calendar

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Set by the test so that the After step can close the activity.
     */
    private lateinit var app: ActivityController<MainActivity>

    @After
    fun closeApp() = close(app)

    @Test
    fun tabsShowTheirScreensAndBackPopsTheDayThenGoesToTodayThenOut() {
        val activity = Host.launch().also { app = it }.get()
        val m = Host.app.state.messages.value!!
        val today = Host.app.state.today.value!!
        // Pairs of a tab label key and a message key expected on that tab's screen. The key
        // doubles as the assertion message.
        for ((tab, key) in listOf("phone.tab.month" to "nav.previous", "view.upcoming.label" to "search.placeholder", "phone.tab.more" to "app.language")) {
            Host.tap(activity, m.get(tab))
            assertTrue(key, m.get(key) in shown(activity))
        }
        Host.tap(activity, m.get("view.upcoming.label"))
        Host.tap(activity, today.upcoming.first().dateShort)
        assertTrue("Back" in shown(activity))
        // Each back press is followed by one pump, so the screen has recomposed before its texts
        // are read.
        val back = { activity.onBackPressedDispatcher.onBackPressed(); Host.pump(1); shown(activity) }
        back().let { assertTrue(m.get("search.placeholder") in it && "Back" !in it) }
        assertTrue(today.upcomingTitle in back())
        // Back from Today on the second press still leaves the activity open. Only the third press
        // finishes it.
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }
}
