/*
 * Checks reminders end to end against Robolectric's alarm and notification services. The test
 * turns reminders on, picks a feed and a time, then asks the core for the same plan independently.
 * It compares the plan's times with the filed alarms. Firing the earliest alarm must post that
 * reminder's notification, and sending its content intent must open the reminder's day. A second
 * test covers turning reminders on from the first-run sheet and refiling after a boot broadcast.
 */
package space.quatania.calendar

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import space.quatania.calendar.core.Reminder
import space.quatania.calendar.core.ReminderPlanVM
import space.quatania.calendar.core.coreJson

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    /**
     * Getters rather than stored values, so each read goes through the current test's application
     * and its shadows.
     */
    private val app get() = Host.app
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Runs before each test so that posting notifications is permitted.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** On in the More tab with a feed and a time: the core's plan is filed, the next alarm posts its
     *  notification, its tap opens that day in the open activity; off cancels every alarm. */
    @Test
    fun moreTabFilesPostsOpensAndCancels() {
        val controller = Host.launch()
        val activity = controller.get()
        val m = app.state.messages.value!!
        // Labels come from the loaded messages, so the taps work in whatever locale the app
        // started in.
        Host.tap(activity, m.get("phone.tab.more"))
        tapAnywhere(m.get("notify.enable"))
        tapAnywhere(m.get("subscribe.feed.all.label"))
        tapAnywhere(m.get("subscribe.feed.tsog.label"))
        // The prefix with a colon matches the time row, whose text starts with the switch's label.
        // The switch itself does not match this prefix.
        tapAnywhere(m.get("notify.enable") + ": ")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(7, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Asks the core directly with the settings the taps just chose: tsog feed, 07:30, enabled.
        // This gives the expected plan.
        val plan = runBlocking {
            coreJson.decodeFromString<ReminderPlanVM>(app.state.core.call("reminders") {
                put("locale", app.state.locale.value)
                putJsonObject("settings") { put("enabled", true); put("filter", "tsog"); put("time", "07:30") }
                put("now", System.currentTimeMillis())
            })
        }.reminders.filter { it.at() > System.currentTimeMillis() }
        assertTrue(plan.isNotEmpty())
        // The wait's result is ignored. The next assertion reports the mismatch if the alarms
        // never match.
        Host.pump { plan.map { it.at() } == alarms.scheduledAlarms.map { it.triggerAtTime }.sorted() }
        assertEquals(plan.map { it.at() }, alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())

        // Sends the earliest alarm's PendingIntent, as the alarm manager would when it goes off.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        Host.pump { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        // single() also asserts that exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(plan[0].title, posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(plan[0].body, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Delivers the notification's tap intent to the already running activity, as a tap with
        // the app open does.
        controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        // The date as the day view writes it, for example 2025-03-05 becomes "5 March 2025".
        val shown = LocalDate.parse(plan[0].date).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH))
        assertTrue(Host.texts(activity).toString(), Host.pump { shown in Host.texts(activity) })

        Host.tap(activity, m.get("phone.tab.more"))
        // Tapping the switch again turns reminders off. Every filed alarm must then be cancelled.
        tapAnywhere(m.get("notify.enable"))
        Host.pump { alarms.scheduledAlarms.isEmpty() }
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
    }

    /** On from the first-run sheet, then a restart: the boot broadcast files the saved plan again. */
    @Test
    fun onboardingTurnOnAndRefileAfterRestart() {
        Host.launch()
        // The first-run sheet's turn-on button, found in whichever window the sheet uses.
        tapAnywhere(app.state.messages.value!!.get("phone.onboard.turnOn"))
        Host.pump { alarms.scheduledAlarms.isNotEmpty() }
        val filed = alarms.scheduledAlarms.map { it.triggerAtTime }.sorted()
        assertTrue(filed.isNotEmpty())

        // Clearing all alarms leaves only what the boot broadcast files back.
        app.getSystemService(AlarmManager::class.java)!!.cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.pump(1)
        // Refiling must produce the same trigger times as the original filing.
        assertEquals(filed, alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
    }

    /**
     * A reminder's local date and time as epoch milliseconds in the device's zone. This is the
     * unit the alarm shadows report.
     */
    private fun Reminder.at() =
        LocalDateTime.of(year, month, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Taps the first clickable element, in any window (dialogs, menus), whose text or description starts with [label]. */
    private fun tapAnywhere(label: String) = Host.click(
        WindowManagerGlobal.getInstance().windowViews.flatMap(Host::nodes)
            .filter { n -> Host.text(n).startsWith(label) ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.startsWith(label) } == true }
            .first { n -> generateSequence(n) { it.parent }.any { SemanticsActions.OnClick in it.config } })
}
