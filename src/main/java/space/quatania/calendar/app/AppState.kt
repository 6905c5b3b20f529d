package space.quatania.calendar.app

import android.content.Context
import android.os.LocaleList
import android.util.Log
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import space.quatania.calendar.core.CoreService
import space.quatania.calendar.core.LocalesVM
import space.quatania.calendar.core.MessagesVM
import space.quatania.calendar.core.NotifySettings
import space.quatania.calendar.core.ResolvedLocaleVM
import space.quatania.calendar.core.TodayVM
import space.quatania.calendar.core.coreJson
import space.quatania.calendar.reminders.Reminders
import space.quatania.calendar.widget.WidgetTableWriter

class AppState(
    context: Context,
    val core: CoreService,
) {
    private val appContext = context.applicationContext

    private val prefs = appContext.getSharedPreferences("fb", Context.MODE_PRIVATE)

    /** the locale the user chose, or null to follow the device */
    var chosenLocale: String?
        get() = prefs.getString(KEY_LOCALE, null)
        set(tag) {
            prefs.edit().apply {
                // removing the key makes the getter return null, which means following the device.
                if (tag == null) remove(KEY_LOCALE) else putString(KEY_LOCALE, tag)
            }.apply()
            // the effective locale changes, so everything composed depends on it
            refresh()
        }

    /**
     * SupervisorJob keeps one failed child from cancelling the clock or later loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var loading: Job? = null
    private var clock: Job? = null

    private val _locale = MutableStateFlow<String?>(null)
    val locale: StateFlow<String?> = _locale.asStateFlow()

    private val _messages = MutableStateFlow<MessagesVM?>(null)
    val messages: StateFlow<MessagesVM?> = _messages.asStateFlow()

    private val _today = MutableStateFlow<TodayVM?>(null)
    val today: StateFlow<TodayVM?> = _today.asStateFlow()

    private val _failure = MutableStateFlow<String?>(null)
    val failure: StateFlow<String?> = _failure.asStateFlow()

    /** bumps after every successful reload; views keyed on it recompose
     * even when the served scene did not change */
    private val _generation = MutableStateFlow(0)
    val generation: StateFlow<Int> = _generation.asStateFlow()

    /** a day waiting to be opened, or null */
    val pendingDay = MutableStateFlow<String?>(null)

    /** reminder settings, persisted through [Reminders] */
    private val _notify = MutableStateFlow(Reminders.settings(appContext))
    val notify: StateFlow<NotifySettings> = _notify.asStateFlow()

    val notifyDenied = MutableStateFlow(false)

    fun setNotify(settings: NotifySettings) {
        Reminders.saveSettings(appContext, settings)
        _notify.value = settings
        // with no locale resolved yet, planning waits for the next refresh, which replans anyway.
        val loc = _locale.value ?: return
        scope.launch {
            runCatching { Reminders.replan(appContext, core, loc) }
                .onFailure { Log.w("FBApp", "reminders not planned", it) }
        }
    }

    /** the locale catalogs, loaded beside messages/today */
    private val _locales = MutableStateFlow<LocalesVM?>(null)
    val locales: StateFlow<LocalesVM?> = _locales.asStateFlow()

    /** re-queries the core; a newer call cancels the load still running */
    fun refresh() {
        // a newer call cancels the load still running, so only the latest reload writes the flows;
        // a stale locale can never land after a fresh one.
        loading?.cancel()
        loading = scope.launch {
            try {
                val loc = chosenLocale ?: resolveSystemLocale()
                // cached copies are used only on a locale switch; a plain reload keeps what is on
                // screen.
                if (_messages.value?.locale != loc) {
                    // show the cached copies for the new locale while the core answers
                    core.cachedMessages(loc)?.let { _messages.value = it }
                    core.cachedToday(loc)?.let { cached ->
                        if (_today.value?.iso != cached.iso) _today.value = cached
                    }
                }
                // the locale is published before the core answers, so views already use the new
                // tag.
                _locale.value = loc
                val msgs = coreJson.decodeFromString<MessagesVM>(core.call("messages") {
                    put("locale", loc)
                })
                _messages.value = msgs
                // a failure here leaves the catalogs empty but does not fail the reload
                _locales.value = runCatching {
                    coreJson.decodeFromString<LocalesVM>(core.call("locales") {
                        put("locale", loc)
                    })
                }.getOrNull()
                val day = coreJson.decodeFromString<TodayVM>(core.call("today") {
                    put("locale", loc)
                })
                _today.value = day
                _failure.value = null
                // any successful reload counts, not only the day catching up
                _generation.value = _generation.value + 1
                // caches are written only after a full successful load, for the next locale switch
                // to show.
                core.save(msgs)
                core.save(day, loc)
                WidgetTableWriter.refresh(appContext, core, loc)
                // a reminder failure is logged and does not turn a good reload into a failure.
                runCatching { Reminders.replan(appContext, core, loc) }
                    .onFailure { Log.w("FBApp", "reminders not planned", it) }
            } catch (e: Exception) {
                // cancellation by a newer refresh or a stopped scope is rethrown rather than shown
                // as a failure.
                if (e is CancellationException) throw e
                Log.e("FBApp", "the core did not answer", e)
                // a null message falls back to toString, so failure is never null after an error.
                _failure.value = e.message ?: e.toString()
            }
        }
    }

    /** keeps [today] honest while the app is open: every 30 s, re-reads on
     * the date turning or the zone changing */
    fun startClock() {
        clock?.cancel()
        clock = scope.launch {
            while (true) {
                delay(30_000)
                // nothing is compared until the first today arrives; a turned date shows within
                // about 30 s.
                val shown = _today.value ?: continue
                if (shown.iso != CoreService.deviceIsoDate() ||
                    shown.zone != TimeZone.getDefault().id
                ) refresh()
            }
        }
    }

    fun stopClock() {
        clock?.cancel()
        clock = null
    }

    /** asks the core to pick a locale from the device's preferred list */
    private suspend fun resolveSystemLocale(): String {
        val tags = LocaleList.getDefault().toLanguageTags()
            .split(",").filter { it.isNotBlank() }
        return coreJson.decodeFromString<ResolvedLocaleVM>(
            core.call("resolveLocale") { put("preferred", JsonArray(tags.map { JsonPrimitive(it) })) }
        ).locale
    }

    private companion object {
        const val KEY_LOCALE = "fb.locale"
    }
}
