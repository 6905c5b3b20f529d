/*
 * Reminders keeps notification settings in shared preferences, asks the core service for a
 * reminder plan, saves that plan as JSON in app storage, and files one inexact wake-up alarm for
 * each future reminder. replan fetches and saves a new plan, while refile reloads the saved one.
 * Both end in file, which cancels every alarm id recorded in preferences before filing the new
 * ones and recording their ids. Each alarm's PendingIntent carries its reminder as JSON. post
 * turns such an intent into a notification that opens MainActivity at the reminder's date.
 */
package space.quatania.calendar.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import space.quatania.calendar.MainActivity
import space.quatania.calendar.R
import space.quatania.calendar.core.CoreService
import space.quatania.calendar.core.NotifySettings
import space.quatania.calendar.core.Reminder
import space.quatania.calendar.core.ReminderPlanVM
import space.quatania.calendar.core.coreJson

/**
 * The on-device scheduler.
 *
 * The core plans the reminders; this object files them with the OS alarm
 * manager. The alarms are inexact (`setWindow`), so a reminder may arrive
 * within a ten-minute window of its planned time.
 */
object Reminders {
    /**
     * Ids of the alarms filed last time. file reads them to cancel the old alarms, so a reminder
     * dropped from the plan does not fire.
     */
    private const val KEY_FILED = "fb.reminders.filed"
    private const val KEY_SETTINGS = "fb.notify"
    private const val PREFS = "fb"
    private const val TAG = "FBReminders"
    private const val EXTRA_REMINDER = "space.quatania.calendar.REMINDER"
    const val EXTRA_DATE = "space.quatania.calendar.DATE"
    const val CHANNEL = "practice-days"
    /**
     * Ten minutes, or 600,000 ms: the length of each alarm's delivery window, counted from the
     * planned time.
     */
    private const val WINDOW_MS = 10 * 60_000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun planFile(context: Context) = File(context.filesDir, "reminders.json")

    /**
     * If the settings are missing or do not decode, the defaults of NotifySettings are used
     * instead of failing.
     */
    fun settings(context: Context): NotifySettings =
        prefs(context).getString(KEY_SETTINGS, null)
            ?.let { runCatching { coreJson.decodeFromString<NotifySettings>(it) }.getOrNull() }
            ?: NotifySettings()

    fun saveSettings(context: Context, settings: NotifySettings) {
        prefs(context).edit().putString(KEY_SETTINGS, coreJson.encodeToString(settings)).apply()
    }

    /** The OS gate. Android 13 made notifications opt-in at runtime. */
    fun permitted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** Ask the core for a fresh plan and file it. */
    suspend fun replan(context: Context, core: CoreService, locale: String) {
        val settings = settings(context)
        // Filing an empty list cancels every recorded alarm and records none. The core is not
        // called, and the saved plan file is left unchanged.
        if (!settings.enabled) {
            file(context, emptyList())
            return
        }
        val plan: ReminderPlanVM = coreJson.decodeFromString(
            core.call("reminders") {
                put("locale", locale)
                putJsonObject("settings") {
                    put("enabled", settings.enabled)
                    put("filter", settings.filter)
                    put("time", settings.time)
                }
                put("now", System.currentTimeMillis())
            },
        )
        // The plan is saved before it is filed, so refile can file it again later without asking
        // the core.
        planFile(context).writeText(coreJson.encodeToString(plan.reminders))
        file(context, plan.reminders)
    }

    /** File the last saved plan, without asking the core. */
    fun refile(context: Context) {
        if (!settings(context).enabled) return file(context, emptyList())
        // A missing or unreadable plan file gives an empty list, so every recorded alarm is
        // cancelled and none is filed.
        val reminders = runCatching {
            coreJson.decodeFromString<List<Reminder>>(planFile(context).readText())
        }.getOrDefault(emptyList())
        file(context, reminders)
    }

    private fun file(context: Context, reminders: List<Reminder>) {
        // Without an alarm manager, the recorded id set is left untouched.
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val filed = prefs(context).getStringSet(KEY_FILED, emptySet()).orEmpty()
        // The PendingIntent is rebuilt from the id alone. Matching uses the action and the request
        // code, not the extras, so this cancels the alarm that was filed with the reminder
        // attached.
        filed.forEach { alarms.cancel(pending(context, it, null)) }
        val now = System.currentTimeMillis()
        val again = buildSet {
            for (reminder in reminders) {
                // Impossible fields, such as month 2 with day 30, make LocalDateTime.of throw.
                // Such a reminder is skipped and not recorded.
                val at = runCatching {
                    LocalDateTime.of(reminder.year, reminder.month, reminder.day, reminder.hour, reminder.minute)
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli()
                }.getOrNull() ?: continue
                if (at <= now) continue // a time that has passed is not filed
                // A reminder planned for 08:00 can be delivered at any time from 08:00 to 08:10.
                alarms.setWindow(AlarmManager.RTC_WAKEUP, at, WINDOW_MS, pending(context, reminder.id, reminder))
                add(reminder.id)
            }
        }
        // Only ids that were actually filed are recorded, so skipped or past reminders are not
        // cancelled next time.
        prefs(context).edit().putStringSet(KEY_FILED, again).apply()
        Log.i(TAG, "${again.size} reminders filed")
    }

    /**
     * The request code is id.hashCode(). FLAG_UPDATE_CURRENT replaces the extras of a matching
     * existing intent, so a refiled reminder carries its latest JSON.
     */
    private fun pending(context: Context, id: String, reminder: Reminder?): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            // the id makes every alarm a distinct intent to PendingIntent
            .setAction("space.quatania.calendar.REMIND.$id")
        if (reminder != null) intent.putExtra(EXTRA_REMINDER, coreJson.encodeToString(reminder))
        return PendingIntent.getBroadcast(
            context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Post the notification, if the reminder survives one last look. */
    internal fun post(context: Context, intent: Intent) {
        // An intent without a decodable reminder is dropped silently.
        val reminder = intent.getStringExtra(EXTRA_REMINDER)
            ?.let { runCatching { coreJson.decodeFromString<Reminder>(it) }.getOrNull() }
            ?: return
        // Permission is checked when the alarm fires, so access revoked after filing suppresses
        // the notification.
        if (!permitted(context)) return
        // The channel must exist before notify on Android 8 and later. Creating it again with the
        // same id does not duplicate it.
        ensureChannel(context)
        val tap = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_DATE, reminder.date)
        // FLAG_UPDATE_CURRENT ensures that tapping the notification opens this reminder's date,
        // even if a matching intent already exists.
        val content = PendingIntent.getActivity(
            context,
            reminder.id.hashCode(),
            tap,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(reminder.title)
            .setContentText(reminder.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(reminder.body))
            .setContentIntent(content)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .build()
        // A SecurityException from notify is logged rather than thrown, so a refused notification
        // does not crash the caller.
        try {
            // The reminder id keys the notification.
            NotificationManagerCompat.from(context).notify(reminder.id.hashCode(), notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "notification refused", e)
        }
    }

    fun ensureChannel(context: Context) {
        // Returns without creating the channel if there is no notification manager.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.channel_reminders),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }
}
