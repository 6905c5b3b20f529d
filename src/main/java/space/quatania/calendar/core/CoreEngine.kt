package space.quatania.calendar.core

import android.content.Context
import android.util.Log
import androidx.javascriptengine.IsolateStartupParameters
import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.JavaScriptSandbox
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Runs the bundled, versioned JS core (`fbcore.js` from the assets) in a
 * JavaScriptSandbox isolate.
 *
 * Every start carries the zone id. The JS is read once, then evaluated and
 * initialized per start; per-show calls go through [call].
 */
class CoreEngine(context: Context) {
    private val appContext = context.applicationContext
    private val mutex = Mutex()
    private var source: String? = null
    private var isolate: JavaScriptIsolate? = null
    private var sandbox: JavaScriptSandbox? = null

    /** Phase timings of the most recent successful start, ms. */
    var lastStartTimings: Map<String, Double> = emptyMap()
        private set

    /** Initialize the engine for the given zone. */
    suspend fun start(zone: String, freshSandbox: Boolean = false): String = mutex.withLock {
        val result = startLocked(zone, freshSandbox)
        // A fresh sandbox was requested, so its result is returned without the clock check.
        if (freshSandbox) return@withLock result
        // A reused sandbox whose clock disagrees with the zone gets one retry
        // in a new sandbox process.
        if (CONSISTENT.containsMatchIn(result)) return@withLock result
        Log.i(TAG, "engine clock disagrees with $zone; starting a new sandbox process")
        // Only one retry: this result is returned whether or not it reports consistent.
        startLocked(zone, true)
    }

    private suspend fun startLocked(zone: String, freshSandbox: Boolean): String {
        if (!JavaScriptSandbox.isSupported()) throw CoreException.Unsupported
        val timings = LinkedHashMap<String, Double>()
        // Tear down before (re)creating — a rejected bundle must not leave
        // a callable isolate behind.
        isolate?.close(); isolate = null
        if (freshSandbox) { sandbox?.close(); sandbox = null }
        val sb = sandbox ?: timed(timings, "connect sandbox") {
            JavaScriptSandbox.createConnectedInstanceAsync(appContext).await()
        }.also { sandbox = it }
        // The bundle text is read once per engine and reused across restarts and new sandboxes.
        val js = source ?: timed(timings, "read bundle") {
            appContext.assets.open("fbcore.js").bufferedReader()
                .use { it.readText() }
        }.also { source = it }

        // 128 MB heap cap where supported.
        val parameters = IsolateStartupParameters()
        if (sb.isFeatureSupported(JavaScriptSandbox.JS_FEATURE_ISOLATE_MAX_HEAP_SIZE)) {
            parameters.maxHeapSizeBytes = 128L * 1024 * 1024
        }
        val fresh = timed(timings, "create isolate") { sb.createIsolate(parameters) }
        if (sb.isFeatureSupported(JavaScriptSandbox.JS_FEATURE_CONSOLE_MESSAGING)) {
            fresh.setConsoleCallback { msg -> Log.println(Log.INFO, TAG, "js: " + msg.message) }
        }
        val result = try {
            val apiVersion = timed(timings, "evaluate bundle") {
                fresh.evaluateJavaScriptAsync(
                    "$js\n;typeof FBCore === 'object' ? String(FBCore.apiVersion) : 'missing'"
                ).await()
            }
            if (apiVersion != API_VERSION.toString()) {
                // Closed by the catch below, as any other failed start is.
                throw CoreException.Incompatible(apiVersion)
            }

            timed(timings, "init") {
                invoke(fresh, "init", """{"zone":${quote(zone)}}""")
            }
        } catch (e: Exception) {
            // A bundle or init that fails closes the half-started isolate, which was never published.
            fresh.close(); throw e
        }
        // The isolate and timings are published only after init succeeds, so a failed start leaves
        // no callable isolate and keeps the previous timings; a retry replaces the first attempt's.
        isolate = fresh
        lastStartTimings = timings
        return result
    }

    /** Call a core method. [argsJson] must already be a JSON object literal. */
    suspend fun call(fn: String, argsJson: String = "{}"): String = mutex.withLock {
        val js = isolate ?: throw CoreException.NotStarted
        invoke(js, fn, argsJson)
    }

    /** Evaluate a raw expression in the current isolate. */
    suspend fun evaluate(expression: String): String = mutex.withLock {
        val js = isolate ?: throw CoreException.NotStarted
        js.evaluateJavaScriptAsync(expression).await()
    }

    fun isFeatureSupported(feature: String): Boolean {
        // False before the first start and after close.
        val sb = sandbox ?: return false
        return sb.isFeatureSupported(feature)
    }

    fun close() {
        isolate?.close(); isolate = null
        sandbox?.close(); sandbox = null
    }

    private suspend fun invoke(js: JavaScriptIsolate, fn: String, argsJson: String): String {
        // fn is spliced into the script, so only plain identifiers are allowed
        require(FN_NAME.matches(fn)) { "not a core method: $fn" }
        try {
            // argsJson is passed as a JSON string literal, so the core method receives a string to
            // parse, not an object; "{}" arrives as the string "{}".
            return js.evaluateJavaScriptAsync("FBCore.$fn(" + quote(argsJson) + ")").await()
        } catch (e: Exception) {
            throw CoreException.Call(fn, e.message ?: e.toString())
        }
    }

    private inline fun <T> timed(into: MutableMap<String, Double>, label: String, block: () -> T): T {
        val start = System.nanoTime()
        val result = block()
        // Nanoseconds to milliseconds, e.g. 2_500_000 ns gives 2.5.
        into[label] = (System.nanoTime() - start) / 1e6
        return result
    }

    companion object {
        const val TAG = "FBCore"
        const val API_VERSION = 3

        /**
         * A letter, then letters or digits; "init" passes, while "a.b" or "x()" is rejected before
         * any script is built.
         */
        private val FN_NAME = Regex("^[A-Za-z][A-Za-z0-9]*$")
        /**
         * Matches the raw result text, with any whitespace around the colon; a result that is not
         * JSON simply fails the check.
         */
        private val CONSISTENT = Regex("\"consistent\"\\s*:\\s*true")

        /** JSON string literal — valid JS string syntax for these inputs. */
        fun quote(text: String): String =
            Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(text))
    }
}
