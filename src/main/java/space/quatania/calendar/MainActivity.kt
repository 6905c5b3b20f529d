/*
 * Hosts the Compose UI in one activity and ties lifecycle events to the shared app state. onCreate
 * sets the content once, recomposing Shell whenever state.messages changes its language tag. A
 * date from the DATE extra, at launch or in a later intent, goes to state.pendingDay. Refresh and
 * the clock run between onStart and onStop.
 */
package space.quatania.calendar

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import space.quatania.calendar.app.calendarApp
import space.quatania.calendar.reminders.Reminders
import space.quatania.calendar.ui.design.FbTheme
import space.quatania.calendar.ui.more.AppLocale
import space.quatania.calendar.ui.shell.Shell

/**
 * The shell's root activity, edge-to-edge.
 *
 * A day to open may come in the `space.quatania.calendar.DATE` extra.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        // Reading calendarApp.core builds the lazy CoreService here, before any content is set.
        calendarApp.core.warmUp()
        super.onCreate(savedInstanceState)

        val state = calendarApp.state
        setContent {
            val messages by state.messages.collectAsStateWithLifecycle()
            FbTheme {
                // A null messages passes a null tag to AppLocale.
                AppLocale(messages?.bcp47) { Shell(state) }
            }
        }
        takeDay(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A launch that reaches this running activity arrives here, not in onCreate.
        takeDay(intent)
    }

    private fun takeDay(intent: Intent?) {
        // An intent without the extra leaves any earlier pendingDay value unchanged.
        intent?.getStringExtra(Reminders.EXTRA_DATE)?.let { calendarApp.state.pendingDay.value = it }
    }

    override fun onStart() {
        super.onStart()
        calendarApp.state.refresh()
        calendarApp.state.startClock()
    }

    override fun onStop() {
        // The clock stops before super.onStop, mirroring the start in onStart.
        calendarApp.state.stopClock()
        super.onStop()
    }
}
