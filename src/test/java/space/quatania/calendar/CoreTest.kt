/*
 * Runs the bundled core through CoreService under Robolectric, with the JVM's default zone pinned,
 * and checks its answers against java.time and against each other. Each test reaches the core
 * through ask or core.call, which block on the suspending call; ask returns the reply as the view
 * model named by its type parameter, and days narrows the days query to its rows. setUp pins the
 * zone and builds a fresh CoreService before every test, and tearDown restores the saved zone.
 * Dates travel as ISO strings, so comparing them with <= orders them by date.
 */
package space.quatania.calendar

import android.content.ContextWrapper
import android.content.res.ApkAssets
import android.content.res.AssetManager
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import space.quatania.calendar.core.CoreEngine
import space.quatania.calendar.core.CoreException
import space.quatania.calendar.core.CoreService
import space.quatania.calendar.core.DayRowVM
import space.quatania.calendar.core.DayVM
import space.quatania.calendar.core.DaysVM
import space.quatania.calendar.core.MessagesVM
import space.quatania.calendar.core.ReminderPlanVM
import space.quatania.calendar.core.ResolvedLocaleVM
import space.quatania.calendar.core.TodayVM
import space.quatania.calendar.core.UpcomingVM
import space.quatania.calendar.core.coreJson
import space.quatania.calendar.widget.WidgetTable

/** fbcore.js through the app's CoreService and CoreEngine: the engine's start and failures, then the calendar's rules. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val zone = "Europe/Kiev" // an old name of Europe/Kyiv, with summer time: it must come back as given
    /**
     * TimeZone.setDefault is global to the JVM, so the zone found before the test is kept for
     * tearDown; without it the pinned zone would carry into later test classes.
     */
    private val saved = TimeZone.getDefault()
    private lateinit var core: CoreService

    /**
     * The zone is set before CoreService is built, so the zone the core starts in, checked in
     * startsInTheDeviceZoneAndDate, is the pinned one.
     */
    @Before fun setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        core = CoreService(RuntimeEnvironment.getApplication())
    }

    @After fun tearDown() = TimeZone.setDefault(saved)

    /**
     * inline and reified so T reaches core.ask and the reply comes back as that type; args is
     * noinline because it is passed on as a value rather than called here.
     */
    private inline fun <reified T> ask(fn: String, noinline args: JsonObjectBuilder.() -> Unit): T =
        runBlocking { core.ask(fn, args) }

    /**
     * Asks for before rows ahead of around and after rows behind it, so days(d, 1, 1) gives three
     * rows with d in the middle, which the destructuring in losar and eclipses relies on.
     */
    private fun days(around: String, before: Int, after: Int): List<DayRowVM> =
        ask<DaysVM>("days") { put("locale", "en"); put("around", around); put("before", before); put("after", after) }.days

    /**
     * Epoch seconds of the date's local start of day in the pinned zone, as a Double to match the
     * widget table's fields; the zone has summer time, so one fixed UTC offset would be wrong for
     * half the year.
     */
    private fun midnight(date: String) = LocalDate.parse(date).atStartOfDay(ZoneId.of(zone)).toEpochSecond().toDouble()

    @Test
    fun startsInTheDeviceZoneAndDate() {
        // ensureStarted reports the zone and date the core started with and whether it judged them
        // consistent; the later today reply must agree with both.
        val init = runBlocking { core.ensureStarted() }
        val today = ask<TodayVM>("today") { put("locale", "en") }
        val device = LocalDate.now(ZoneId.systemDefault()).toString()
        assertEquals(listOf(zone, zone, device, device, true), listOf(init.zone, today.zone, init.today, today.iso, init.consistent))
    }

    @Test
    fun engineFailures() {
        // A bundle of another apiVersion, read by CoreEngine as the asset fbcore.js from an assets-only apk.
        val app = RuntimeEnvironment.getApplication()
        // The real bundle is read as text so only its version marker changes; the replace needs
        // the exact text "apiVersion: 3," in it, otherwise the bundle stays as it was and start
        // would not throw.
        val js = app.assets.open("fbcore.js").bufferedReader().use { it.readText() }
        val apk = File.createTempFile("fbcore", ".apk").apply { deleteOnExit() }
        // The apk is a zip holding only assets/fbcore.js, the entry AssetManager serves as the
        // asset fbcore.js once the zip is loaded as ApkAssets.
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/fbcore.js"))
            it.write(js.replace("apiVersion: 3,", "apiVersion: 2,").toByteArray())
        }
        val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        // getApplicationContext returns the wrapper itself, so code that reaches for the
        // application context still gets the swapped assets rather than the real app's.
        val other = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getAssets() = assets
        }
        // start fails with Incompatible, and its message names both the bundle's version and the
        // one Kotlin expects.
        val wrong = assertThrows(CoreException.Incompatible::class.java) { runBlocking { CoreEngine(other).start(zone) } }
        assertEquals("fbcore.js apiVersion 2, Kotlin expects 3", wrong.message)
        // A method that throws: month 13, as a bad MonthRef would ask.
        val call = assertThrows(CoreException.Call::class.java) {
            // This call goes to the test's working core, not the swapped one; the check only needs
            // the method name as prefix and the core's own wording inside, so the rest of the
            // message may change.
            runBlocking { core.call("month") { put("locale", "en"); put("year", 2025); put("month", 13) } }
        }
        assertTrue(call.message, call.message!!.startsWith("FBCore.month: ") && "month must be" in call.message!!)
    }

    @Test
    fun losar() {
        // For each date, that day alone must be lunar day 1 of Tibetan month 1 and a festival, and
        // only it, not the eve or the next day, carries the losar observance.
        for (date in listOf("2024-02-10", "2025-02-28", "2026-02-18")) {
            val (eve, day, next) = days(date, 1, 1)
            assertEquals(date, day.iso)
            assertEquals(listOf(1, 1, true), listOf(day.lunar, day.tibetanMonth, day.festival))
            assertEquals(listOf(false, true, false), listOf(eve, day, next).map { r -> r.observances.any { it.key == "losar" } })
        }
    }

    @Test
    fun lunarDaysFollowTheMoon() {
        // 182 rows before and 183 after give 366 rows, a full year around the date.
        val year = days("2025-07-01", 182, 183)
        var skips = 0
        var repeats = 0
        for ((a, b) in year.zipWithNext()) {
            // Adding 30 before the modulo keeps the step positive across a month's turn: 30 to 1
            // gives (1 - 30 + 30) % 30 = 1, and 30 to 2 gives 2. A step of 2 means a skipped day,
            // marked on the day before the gap; 0 means a repeated day.
            when ((b.lunar - a.lunar + 30) % 30) {
                1 -> assertTrue(a.iso, a.skipped == null && b.repeated == null)
                2 -> { skips++; assertTrue(a.iso, a.skipped != null && b.repeated == null) }
                // the doubled day: the note on its second day only (MonthScreen finds a month's start by it)
                0 -> { repeats++; assertTrue(b.iso, b.repeated != null && a.repeated == null && a.skipped == null) }
                else -> throw AssertionError("${a.iso} ${a.lunar} -> ${b.iso} ${b.lunar}")
            }
        }
        // The year must hold at least one of each, or the loop could pass without ever testing
        // those branches.
        assertTrue("$skips skipped, $repeats repeated", skips > 0 && repeats > 0)
        // 15 and 30 sit on the full and the new moon: the moon's mean age at the day's noon, within 1.5 days.
        for (r in year.filter { it.lunar == 15 || it.lunar == 30 }) {
            // mod keeps the age in [0, 29.53) even for dates before the reference. For lunar 15
            // the offset is taken from half the period, 14.765; for 30 it is the distance to the
            // nearer end of the cycle, so ages 0.4 and 29.1 both give about 0.4.
            val age = (LocalDate.parse(r.iso).toEpochDay() + 2440588.0 - 2451550.09766).mod(29.530588861)
            val off = if (r.lunar == 15) age - 14.765 else minOf(age, 29.530588861 - age)
            assertTrue("${r.iso} lunar ${r.lunar} age $age", kotlin.math.abs(off) <= 1.5)
            assertEquals(if (r.lunar == 15) "full" else "new", r.phase)
        }
    }

    @Test
    fun eclipses() {
        // A lunar eclipse must fall on lunar day 15 and a solar one on day 30, as with the full
        // and new moon above, and neither neighbour may carry it.
        for ((date, body) in listOf("2025-03-14" to "lunar", "2026-08-12" to "solar")) {
            val (eve, day, next) = days(date, 1, 1)
            assertEquals(listOf(body, "total", if (body == "lunar") 15 else 30), listOf(day.eclipse?.body, day.eclipse?.kind, day.lunar))
            assertEquals(listOf(null, null), listOf(eve.eclipse, next.eclipse))
        }
    }

    @Test
    fun bothLocalesInFull() {
        // Collects every quoted lowercase key made of dot-joined parts from the UI sources, read
        // by a path relative to the directory the test runs in, leaves out fb. keys, and adds
        // three feed labels by hand.
        val used = File("src/main/java/space/quatania/calendar/ui").walk().filter { it.isFile }
            .flatMap { Regex("\"([a-z]+(\\.[A-Za-z0-9]+)+)\"").findAll(it.readText()).map { m -> m.groupValues[1] } }
            .filterNot { it.startsWith("fb.") }.toSet() + listOf("all", "tsog", "festivals").map { "subscribe.feed.$it.label" }
        val (en, uk) = listOf("en", "uk").map { l -> ask<MessagesVM>("messages") { put("locale", l) } }
        assertEquals(listOf("en", "uk"), listOf(en.locale, uk.locale))
        // Both locales must define the same keys, every key the UI uses must exist, and no value
        // may be blank.
        assertEquals(en.strings.keys, uk.strings.keys)
        assertEquals(emptySet<String>(), used - en.strings.keys)
        assertTrue((en.strings.values + uk.strings.values).all { it.isNotBlank() })
        // The calendar's own texts in Ukrainian: a day's words, with no placeholder left
        val day = ask<DayVM>("day") { put("locale", "uk"); put("date", "2024-02-10") }
        val texts = listOf(day.title, day.heading, day.weekdayLong, day.moonLabel, day.year.label, day.prev.label) +
            day.observances.flatMap { listOf(it.title, it.note) } + day.facts.map { it.label }
        // Each text needs at least one Cyrillic letter and no '{', so an English fallback or an
        // unfilled placeholder fails.
        texts.forEach { assertTrue(it, Regex("[а-яіїєґ]", RegexOption.IGNORE_CASE).containsMatchIn(it) && '{' !in it) }
        fun resolve(vararg tags: String) =
            ask<ResolvedLocaleVM>("resolveLocale") { put("preferred", buildJsonArray { tags.forEach { add(it) } }) }.locale
        // uk-UA resolves to uk by its language; de-DE and fr match neither locale, so resolution
        // falls back to en.
        assertEquals(listOf("uk", "en"), listOf(resolve("uk-UA", "en-GB"), resolve("de-DE", "fr")))
    }

    @Test
    fun upcomingFiltersAndQuery() {
        fun upcoming(filter: String, query: String = "") =
            ask<UpcomingVM>("upcoming") { put("locale", "en"); put("query", query); put("filter", filter) }
        val today = runBlocking { core.ensureStarted() }.today
        // Rows from today through 60 days on, less today, since the comparison below expects
        // upcoming to leave today out.
        val near = days(today, 0, 60).drop(1)
        val tsog = upcoming("tsog").sections.flatMap { it.days }
        // on the 10th and 25th, or on the 9th and 24th when the next day is omitted
        assertTrue(tsog.all { r ->
            r.observances.any { it.tsog } && (r.lunar in setOf(10, 25) || r.skipped != null && r.lunar in setOf(9, 24))
        })
        // upcoming may reach past 60 days, so its list is cut at near's last date before
        // comparing; order must match as well.
        assertEquals(near.filter { it.tsog }.map { it.iso }, tsog.map { it.iso }.filter { it <= near.last().iso })
        val festivals = upcoming("festivals").sections.flatMap { it.days }
        assertTrue(festivals.isNotEmpty() && festivals.all { r -> r.festival && r.observances.any { it.festival } })
        val found = upcoming("all", "guru rinpoche").sections.flatMap { it.days }
        assertTrue(found.isNotEmpty() && found.all { r -> r.observances.any { "Guru Rinpoche" in it.title } })
        val none = upcoming("all", "no such day")
        // A query with no match gives no sections and a count of zero, but still a non-blank
        // empty-state text.
        assertTrue(none.shown == 0 && none.sections.isEmpty() && !none.empty.isNullOrBlank())
    }

    @Test
    fun remindersKeepFilterAndTime() {
        // Noon on that date in the pinned zone, passed as epoch milliseconds, so the plan starts
        // from a fixed instant rather than the clock.
        val now = LocalDate.parse("2025-03-01").atTime(12, 0).atZone(ZoneId.of(zone)).toInstant()
        val plan = ask<ReminderPlanVM>("reminders") {
            put("locale", "en")
            putJsonObject("settings") { put("enabled", true); put("filter", "tsog"); put("time", "07:30") }
            put("now", now.toEpochMilli())
        }.reminders
        assertTrue(plan.isNotEmpty())
        // tsog days from the day after now; the plan must equal their prefix up to its own last
        // date, skipping none and adding none, while how far it reaches is left to the core.
        val tsog = days("2025-03-02", 0, 150).filter { it.tsog }.map { it.iso }
        assertEquals(tsog.filter { it <= plan.last().date }, plan.map { it.date })
        for (r in plan) {
            // the evening before the day, at the time chosen, in the device zone
            val at = LocalDate.of(r.year, r.month, r.day).atTime(r.hour, r.minute).atZone(ZoneId.systemDefault())
            assertEquals(LocalDate.parse(r.date).minusDays(1).atTime(7, 30).atZone(ZoneId.of(zone)), at)
        }
    }

    @Test
    fun widgetTableRowsStartAtLocalMidnight() {
        // The raw reply is decoded here with WidgetTable's serializer through coreJson, the Json
        // the app uses for every core payload.
        val table = runBlocking { core.call("widgetTable") { put("locale", "en") } }
            .let { coreJson.decodeFromString(WidgetTable.serializer(), it) }
        assertEquals(listOf(4, zone), listOf(table.version, table.zone))
        // Each row in earlier and days must start exactly at its own date's local midnight; adding
        // 86400 seconds to the previous row would be 3600 off on a day the clocks change.
        for (d in table.earlier + table.days) assertEquals(d.date, midnight(d.date), d.at, 0.0)
        // until is the midnight that ends through, the start of the next day, and through is the
        // last day row's date.
        assertEquals(midnight(LocalDate.parse(table.through).plusDays(1).toString()), table.until, 0.0)
        assertEquals(table.days.last().date, table.through)
    }
}
