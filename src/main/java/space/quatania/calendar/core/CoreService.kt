/*
 * Wraps a CoreEngine so that every call runs only after one engine start for the current device
 * time zone, and keeps decoded results as JSON cache files in app storage. ensureStarted decides
 * under a mutex whether to reuse or replace the shared start and awaits it only after releasing
 * the lock. call and ask go through it first. Cache reads return null on any failure or stale
 * data.
 */
package space.quatania.calendar.core

import android.content.Context
import android.util.Log
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject

class CoreService(context: Context) {
    private val appContext = context.applicationContext
    private val engine = CoreEngine(appContext)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Mutex()
    /**
     * Time zone id of the current start. A different default zone triggers a new start.
     */
    private var zone: String? = null
    /**
     * Shared start result, so concurrent callers await one start instead of launching several.
     */
    private var started: Deferred<InitVM>? = null

    fun warmUp() {
        // Fire-and-forget: a failure stays inside the unawaited Deferred, and the next
        // ensureStarted sees it and retries.
        scope.async { ensureStarted() }
    }

    suspend fun ensureStarted(): InitVM = lock.withLock {
        val nextZone = TimeZone.getDefault().id
        val current = started
        // Restart the engine when it never ran, the time zone changed or the last start failed.
        if (zone != nextZone || current == null || (current.isCompleted && current.getCompletionExceptionOrNull() != null)) {
            zone = nextZone
            started = scope.async {
                coreJson.decodeFromString<InitVM>(engine.start(nextZone))
            }
        }
        // Non-null here because the branch either just set it or found it already set.
        started!!
    }.await()

    suspend fun call(fn: String, args: JsonObjectBuilder.() -> Unit = {}): String {
        ensureStarted()
        return engine.call(fn, buildJsonObject(args).toString())
    }

    suspend inline fun <reified T> ask(fn: String, noinline args: JsonObjectBuilder.() -> Unit = {}): T {
        val data = call(fn, args)
        // Decoding errors propagate to the caller unchanged.
        return coreJson.decodeFromString(data)
    }

    private val cacheDir: File
        get() = File(appContext.filesDir, "fbcore").also { it.mkdirs() }

    suspend fun cachedToday(locale: String): TodayVM? = withContext(Dispatchers.IO) {
        runCatching {
            val file = File(cacheDir, "today-$locale.json")
            // Stale data counts as absent: a file written on an earlier device date yields null.
            coreJson.decodeFromString<TodayVM>(file.readText()).takeIf { it.iso == deviceIsoDate() }
        }.getOrNull()
    }

    suspend fun cachedMessages(locale: String): MessagesVM? = withContext(Dispatchers.IO) {
        runCatching {
            val file = File(cacheDir, "messages-$locale.json")
            // Rejects a file whose content names a different locale than its file name.
            coreJson.decodeFromString<MessagesVM>(file.readText()).takeIf { it.locale == locale }
        }.getOrNull()
    }

    suspend fun save(vm: TodayVM, locale: String): Result<Boolean> =
        write("today-$locale.json", coreJson.encodeToString(vm))

    suspend fun save(vm: MessagesVM): Result<Boolean> =
        write("messages-${vm.locale}.json", coreJson.encodeToString(vm))

    // Writes to a temporary file first and then renames it over the target.
    private suspend fun write(name: String, text: String): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val tmp = File(cacheDir, "$name.tmp")
            tmp.writeText(text)
            // The result is renameTo's boolean, so a failed rename gives success(false) rather
            // than a failure.
            tmp.renameTo(File(cacheDir, name))
        }.onFailure { Log.w(CoreEngine.TAG, "cache write failed: $name", it) }
    }

    companion object {
        /**
         * ISO yyyy-MM-dd in the device's current zone, matching what the today cache check
         * compares against.
         */
        fun deviceIsoDate(): String = LocalDate.now(ZoneId.systemDefault()).toString()
    }
}
