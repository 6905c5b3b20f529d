/*
 * Tests the home screen widgets and the table file they read. The first group launches the app so
 * its refresh writes the table, then places widgets through Launcher and checks what Glance draws.
 * These tests cover today's day, the app's locale, the midnight turnover alarm, the missing-table
 * text and the tap intent. The second group builds a three-day table in memory. Its times are
 * seconds since the epoch: D0 is the first midnight and DAY is one day. The group checks row
 * lookup, zone compatibility, alarm arming and rejection of bad tables. The widget package is
 * instrumented so that moving Robolectric's clock moves its time.
 */
package space.quatania.calendar

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import space.quatania.calendar.core.coreJson
import space.quatania.calendar.widget.LunarDaySmallReceiver
import space.quatania.calendar.widget.Reading
import space.quatania.calendar.widget.WidgetDay
import space.quatania.calendar.widget.WidgetTable
import space.quatania.calendar.widget.WidgetTableWriter
import space.quatania.calendar.widget.WidgetTurnover

/**
 * The widgets' jobs, with Robolectric as the launcher (StartWidgets' [Launcher]), then the rules of
 * the table they read. The widget package runs on Robolectric's clock, so a test can move it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["space.quatania.calendar.widget"])
class WidgetsTest {
    /**
     * The default zone when the test instance is created, put back after each test because several
     * tests set a different one.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Sets the widgets' clock to the real one, which the core computes from, and launches the app. */
    private fun launch() {
        // Robolectric's clock starts at its own fixed value. Aligning it with real time puts the
        // widgets' present inside the table the core writes for now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        Host.launch()
        // The table exists and was written for the app's current locale, so a later read sees the
        // refreshed one.
        assertTrue(Host.pump { WidgetTable.load(Host.app)?.locale == Host.app.state.locale.value })
    }

    private fun today(): WidgetDay =
        (WidgetTable.load(Host.app)!!.rowFor(SystemClock.uptimeMillis() / 1000.0) as Reading.Day).page.day

    /**
     * A widget shows the day when its lunar number appears, together with the western date
     * (case-insensitive substring) or the exact name or short text.
     */
    private fun shows(texts: List<String>, day: WidgetDay) = day.lunar.toString() in texts &&
        texts.any { it.contains(day.western, ignoreCase = true) || it == day.name || it == day.short }

    /**
     * Depth-first search for the first view that has a click listener, checking the view itself
     * before its children.
     */
    private fun clickable(view: View): View? = if (view.hasOnClickListeners()) view else
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { clickable(group.getChildAt(it)) } }

    @Test
    fun theFirstRefreshWritesTheTable() = Launcher.withWorkManager {
        launch()
        assertEquals(Host.app.state.today.value!!.iso, today().date)
    }

    @Test
    fun placedWidgetsShowTodayInTheAppsLocale() = Launcher.withWorkManager {
        // The choice is set before launching, so the refresh writes the table in Ukrainian.
        Host.app.state.chosenLocale = "uk"
        launch()
        assertEquals("uk", WidgetTable.load(Host.app)!!.locale)
        val day = today()
        assertTrue(Launcher.draw(Launcher.place().values) { shows(it, day) })
    }

    @Test
    fun theTurnoverAlarmBringsTheNextDay() = Launcher.withWorkManager {
        launch()
        val placed = Launcher.place().values
        val first = today()
        Launcher.draw(placed) { shows(it, first) }
        val alarms = shadowOf(Host.app.getSystemService(AlarmManager::class.java))
        // With widgets placed there is exactly one alarm, the turnover.
        val alarm = alarms.scheduledAlarms.single()
        // Moving the clock to the trigger time makes the table's present row the next day.
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime)
        val next = today()
        assertNotEquals(first.date, next.date)
        // Firing the alarm must make the widgets redraw the new day.
        alarms.fireAlarm(alarm)
        assertTrue(Launcher.draw(placed) { shows(it, next) })
    }

    @Test
    fun withoutATableTheyAskToOpenTheApp() = Launcher.withWorkManager {
        // No launch happens, so no table is written and the widgets show the missing-table text.
        val missing = Host.app.getString(R.string.widget_missing)
        assertTrue(Launcher.draw(Launcher.place().values) { missing in it })
    }

    @Test
    fun aTapOpensTheAppOnThatRowsDate() = Launcher.withWorkManager {
        launch()
        val placed = Launcher.place().values
        Launcher.draw(placed)
        val intents = placed.map { widget ->
            assertTrue(clickable(Launcher.view(widget.id)!!)!!.performClick())
            shadowOf(Host.app).nextStartedActivity
        }
        for (intent in intents) {
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            // Every widget opens MainActivity with today's date in the extra Host.DATE.
            assertEquals(today().date, intent.getStringExtra(Host.DATE))
        }
        // Starting the activity from a widget's intent must open the day view, recognised by its
        // back label.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intents.last()).setup().get()
        assertTrue(Host.pump { Host.app.getString(R.string.back) in Host.texts(activity) })
    }

    // ---------------------------------------------------------------- the table's rules

    private fun day(date: String, at: Double) =
        WidgetDay(date, at, 1, "༡", 0.0, true, "", date, "", "", "", "", "", "", false, false)

    /** Three days from 2025-03-05, midnight to midnight in UTC. */
    private fun table(zone: String = "UTC") = WidgetTable(
        4, "en", zone, "", "2025-03-05", "2025-03-07", "", "lunar day", D0 + 3 * DAY, "stale", emptyList(), emptyList(),
        listOf(day("2025-03-05", D0), day("2025-03-06", D0 + DAY), day("2025-03-07", D0 + 2 * DAY)),
    )

    /**
     * The shown day's date for a day reading. For any other reading it gives its string form, so
     * assertion failures show what was read.
     */
    private fun date(reading: Reading) = (reading as? Reading.Day)?.page?.day?.date ?: reading.toString()

    @Test
    fun eachMidnightBringsItsRowAndTheTableRunsOutAtUntil() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val t = table()
        assertEquals("2025-03-05", date(t.rowFor(D0)))
        // One second before the next midnight still reads the first day.
        assertEquals("2025-03-05", date(t.rowFor(D0 + DAY - 1)))
        assertEquals("2025-03-06", date(t.rowFor(D0 + DAY)))
        // Before the first row and from the table's end onwards, the reading is stale.
        assertEquals(Reading.Stale("stale"), t.rowFor(D0 - 1))
        assertEquals(Reading.Stale("stale"), t.rowFor(D0 + 3 * DAY))
        // The next change is the first midnight from before the table, the following midnight from
        // within it, and the end time from the last day.
        assertEquals(D0, t.nextChange(D0 - 1))
        assertEquals(D0 + DAY, t.nextChange(D0))
        assertEquals(D0 + 3 * DAY, t.nextChange(D0 + 2 * DAY))
        // Nothing changes after the end, so there is no next change.
        assertNull(t.nextChange(D0 + 3 * DAY))
    }

    @Test
    fun aTableOfAnotherZoneDegradesUnlessItsOffsetsFit() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kyiv"))
        // On 2025-03-05 Helsinki has the same offset as the device's Kyiv zone, so its table still
        // reads normally.
        assertEquals("2025-03-05", date(table("Europe/Helsinki").rowFor(D0)))
        assertEquals(Reading.Stale("stale"), table("Asia/Kolkata").rowFor(D0))
        // Kolkata's offset differs, so its table reads as stale and schedules no change.
        assertNull(table("Asia/Kolkata").nextChange(D0))
        // A zone the device does not know never fits, though its GMT stand-in has the device's offset.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        assertEquals(Reading.Stale("stale"), table("Nowhere/Atlantis").rowFor(D0))
    }

    @Test
    fun theTurnoverIsArmedAfterTheNextChangeOnlyWhileAWidgetIsPlaced() {
        // Every step below uses the UTC table, so its midnights are UTC midnights.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val app = Host.app
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        WidgetTable.file(app).writeText(coreJson.encodeToString(WidgetTable.serializer(), table()))
        // One hour into the first day.
        SystemClock.setCurrentTimeMillis((D0 * 1000).toLong() + 3_600_000)
        WidgetTurnover.schedule(app)
        // No widget is bound yet, so scheduling files nothing.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, LunarDaySmallReceiver::class.java) }
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(1, info)
        WidgetTurnover.schedule(app)
        // With a widget bound, the alarm is set 1000 ms after the next change, the second
        // midnight.
        assertEquals(((D0 + DAY) * 1000).toLong() + 1000, alarms.scheduledAlarms.single().triggerAtTime)
        SystemClock.setCurrentTimeMillis(((D0 + 3 * DAY) * 1000).toLong())
        WidgetTurnover.schedule(app)
        // At the table's end there is no next change, so the alarm is cleared.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun aBadTableFromTheCoreLeavesTheOldOneInPlace() {
        val app = Host.app
        val good = coreJson.encodeToString(WidgetTable.serializer(), table())
        WidgetTableWriter.write(app, good)
        // A table of version 3 is rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { WidgetTableWriter.write(app, good.replace("\"version\":4", "\"version\":3")) }
        // A table with no days is also rejected.
        assertThrows(IllegalStateException::class.java) { WidgetTableWriter.write(app, coreJson.encodeToString(WidgetTable.serializer(), table().copy(days = emptyList()))) }
        // After both failed writes, the file still holds the good table byte for byte.
        assertEquals(good, WidgetTable.file(app).readText())
    }

    private companion object {
        const val D0 = 1741132800.0 // 2025-03-05T00:00Z
        /**
         * Seconds in a day. Table times are seconds as doubles, and alarm times are those times ×
         * 1000 in milliseconds.
         */
        const val DAY = 86400.0
    }
}
