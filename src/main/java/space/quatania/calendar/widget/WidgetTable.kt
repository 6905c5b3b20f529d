package space.quatania.calendar.widget

import android.content.Context
import java.io.File
import java.util.TimeZone
import kotlinx.serialization.Serializable
import space.quatania.calendar.core.coreJson

// Everything the widget renders, flattened into one cached file. A stale or missing file degrades
// the widget instead of failing it.
@Serializable
data class WidgetTable(
    val version: Int,
    val locale: String,
    val zone: String,
    val generated: String,
    val from: String,
    val through: String,
    val title: String,
    val unit: String,
    val until: Double,            // at/after this instant the table has run out
    val stale: String,            // message shown whenever the table cannot answer
    val months: List<WidgetMonth>,
    val earlier: List<WidgetDay>, // days before the first row, used only to fill month grids
    val days: List<WidgetDay>,
) {
    // What to render at `nowEpochSeconds`.
    fun rowFor(nowEpochSeconds: Double): Reading {
        if (nowEpochSeconds >= until) return Reading.Stale(stale)
        // Assumes days are sorted by ascending `at`.
        val index = days.indexOfLast { it.at <= nowEpochSeconds }
        if (index < 0) return Reading.Stale(stale)
        // Degrade rather than mis-render when the device zone disagrees with the table's zone
        // at this day's midnight.
        if (!midnightsFit()(days[index].at)) return Reading.Stale(stale)
        // The first seven characters of the date form the month key that grid matches as "$key-".
        return Reading.Day(WidgetPage(days[index], unit, grid(days[index].date.take(7)), locale))
    }

    // Whether the device zone has the same offset as the table's zone at a given instant;
    // a zone the device does not know never fits.
    private fun midnightsFit(): (Double) -> Boolean {
        val device = TimeZone.getDefault()
        if (device.id == zone) return { true }
        // getTimeZone falls back to GMT for an id it does not know, so the id check catches
        // unknown zones instead of comparing against GMT.
        val tableZone = TimeZone.getTimeZone(zone).takeIf { it.id == zone } ?: return { false }
        return {
            val millis = (it * 1000.0).toLong()
            device.getOffset(millis) == tableZone.getOffset(millis)
        }
    }

    // When the rendered row stops being true: the next day's own midnight, or the table's end.
    // Null = nothing ahead worth waking for.
    fun nextChange(nowEpochSeconds: Double): Double? {
        if (nowEpochSeconds >= until) return null
        val index = days.indexOfLast { it.at <= nowEpochSeconds }
        // Before the first row, wake at the first day's midnight.
        if (index < 0) return days.firstOrNull()?.at
        // Across an unverified boundary the next midnight is a guess, so there is nothing to wake for.
        if (!midnightsFit()(days[index].at)) return null
        return if (index + 1 < days.size) days[index + 1].at else until
    }

    fun grid(key: String): WidgetGrid? {
        val month = months.firstOrNull { it.key == key } ?: return null
        if (month.days <= 0) return null
        val prefix = "$key-"
        val byDate = (earlier + days).filter { it.date.startsWith(prefix) }
            .mapNotNull { day -> day.date.takeLast(2).toIntOrNull()?.let { it to day } }.toMap()
        return WidgetGrid(
            month.key, month.title, month.weekdays, month.leading.coerceIn(0, 6), (1..month.days).map { WidgetCell(it, byDate[it]) },
        )
    }

    companion object {
        // Tables of any other version are ignored.
        const val VERSION = 4
        const val FILE = "widget-table.json"

        // Memo of the last decode, keyed on the file's (mtime, size) so a rewrite refreshes it.
        private val lock = Any()
        private var cachedKey: Pair<Long, Long>? = null
        private var cached: WidgetTable? = null

        fun file(context: Context): File = File(context.applicationContext.filesDir, FILE)

        // Null means no file, an unreadable one, or one of another version.
        fun load(context: Context): WidgetTable? {
            val file = file(context)
            if (!file.exists()) {
                // Clearing here keeps a later file with a matching mtime and size from being
                // answered out of the old memo.
                forget()
                return null
            }
            val key = file.lastModified() to file.length()
            // A cached null is returned too, so an unreadable or other-version file is not
            // re-parsed until its mtime or size changes.
            synchronized(lock) { if (cachedKey == key) return cached }
            // Parsing happens outside the lock. Two callers may both parse the same file, and the
            // last one to store wins; both results come from the same key.
            val parsed = runCatching { coreJson.decodeFromString(serializer(), file.readText()) }
                .getOrNull()?.takeIf { it.version == VERSION }
            synchronized(lock) {
                cachedKey = key
                cached = parsed
            }
            return parsed
        }

        // Drops the memo.
        fun forget() {
            synchronized(lock) {
                cachedKey = null
                cached = null
            }
        }
    }
}
