package space.quatania.calendar.widget

import android.content.Context
import android.content.SharedPreferences
import android.icu.util.TimeZone
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.put
import space.quatania.calendar.core.CoreService
import space.quatania.calendar.core.WidgetDecisionVM
import space.quatania.calendar.core.WidgetStamp
import space.quatania.calendar.core.coreJson

/**
 * Writes the table the widget reads, and only when it must change.
 */
object WidgetTableWriter {

    private const val TAG = "FBWidget"
    private const val PREFS = "fb"
    private const val KEY_STAMP = "fb.widgetStamp"

    /** Keeps two callers from writing the file at once. */
    private val lock = Mutex()

    /**
     * Writes the table if it is due, then schedules the turnover alarm.
     * Failures other than cancellation are logged, not thrown.
     */
    suspend fun refresh(context: Context, core: CoreService, locale: String) {
        val app = context.applicationContext
        try {
            lock.withLock { writeIfNeeded(app, core, locale) }
        } catch (error: CancellationException) {
            // Cancellation must reach the caller; the catch below would otherwise swallow it and
            // the coroutine would run on.
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "widget table not written", error)
        }
        // Scheduled outside the lock, whether or not the write went through.
        withContext(Dispatchers.IO) { WidgetTurnover.schedule(app) }
    }

    private suspend fun writeIfNeeded(context: Context, core: CoreService, locale: String) {
        val started = core.ensureStarted()
        val tzdata = tzdataVersion()
        val loaded = loadStamp(context)
        val stored = loaded?.takeIf {
            // A stamp from another build or zone-data version, or one whose file is gone, is not
            // offered to the core, which then sees no stamp.
            it.build == started.build && it.tzdata == tzdata && WidgetTable.file(context).exists()
        }
        val decision = coreJson.decodeFromString<WidgetDecisionVM>(
            core.call("widgetDecision") {
                put("locale", locale)
                put("stamp", stored?.let { coreJson.encodeToJsonElement(WidgetStamp.serializer(), it.forCore()) }
                    ?: JsonNull)
            }
        )
        if (!decision.write) return
        // A stamp was read but dropped above, so the core's own reason would not say why.
        val reason = if (loaded != null && stored == null) {
            "the core, the zone rules or the file changed"
        } else {
            decision.reason.orEmpty()
        }

        // Nothing is written or stamped here, so the next refresh asks again.
        if (!decision.clockAgrees || !started.consistent) {
            Log.i(TAG, "widget table due ($reason) but held back: the engine's clock or zone " +
                "disagrees with the phone's")
            return
        }

        val json = core.call("widgetTable") { put("locale", locale) }
        // The file is written on the IO dispatcher.
        val table = withContext(Dispatchers.IO) { write(context, json) }
        // The stamp is saved only after the file is in place.
        saveStamp(
            context,
            StoredStamp(
                table.version, table.locale, table.zone, table.through,
                build = started.build, tzdata = tzdata
            )
        )
        Log.i(TAG, "widget table written ($reason): ${table.days.size} days through ${table.through}")

        // Redraws the widgets from the new table.
        withContext(Dispatchers.Default) { WidgetTurnover.updateAll(context) }
    }

    /**
     * Checks the table the core handed in and puts it on disk through a
     * temporary file, so it is never half-written.
     */
    internal fun write(context: Context, json: String): WidgetTable {
        val table = coreJson.decodeFromString<WidgetTable>(json)
        // Both checks run before the disk is touched, so a bad table leaves the old file in place.
        if (table.version != WidgetTable.VERSION) error("table version ${table.version}, the widget reads ${WidgetTable.VERSION}")
        if (table.days.isEmpty()) error("the table has no days")

        val target = WidgetTable.file(context)
        // The scratch file sits beside the target so the rename stays within one directory.
        val scratch = File(target.parentFile, "${target.name}.tmp")
        scratch.writeText(json)
        // If the rename fails with the old table in the way, that table is deleted and the rename
        // tried once more.
        if (!scratch.renameTo(target)) {
            target.delete()
            if (!scratch.renameTo(target)) error("could not move the table into place")
        }
        WidgetTable.forget()
        return table
    }

    private fun tzdataVersion(): String =
        runCatching { TimeZone.getTZDataVersion() }.getOrDefault("")

    private fun loadStamp(context: Context): StoredStamp? {
        val text = prefs(context).getString(KEY_STAMP, null) ?: return null
        // An unreadable stamp counts as none.
        return runCatching { coreJson.decodeFromString<StoredStamp>(text) }.getOrNull()
    }

    private fun saveStamp(context: Context, stamp: StoredStamp) {
        prefs(context).edit()
            .putString(KEY_STAMP, coreJson.encodeToString(StoredStamp.serializer(), stamp))
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
