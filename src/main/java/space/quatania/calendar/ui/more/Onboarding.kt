package space.quatania.calendar.ui.more

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/** First-run onboarding state, kept in shared preferences. */
object Onboarding {

    private const val KEY = "fb.onboarded"

    /** True until first-run onboarding has run once. */
    fun due(context: Context): Boolean = !prefs(context).contains(KEY)

    /** Record that onboarding has happened, so it never shows again. */
    fun stamp(context: Context) {
        // The date is a readable marker; due() ignores the value itself.
        prefs(context).edit().putString(KEY, LocalDate.now().toString()).apply()
    }

    /** True once this app has a widget placed. Reports false where there is no widget manager. */
    fun widgetPlaced(context: Context): Boolean {
        // getInstance can return null where widgets are unsupported.
        val manager = AppWidgetManager.getInstance(context) ?: return false
        return manager.installedProviders
            .filter { it.provider.packageName == context.packageName }
            .any { manager.getAppWidgetIds(it.provider).isNotEmpty() }
    }

    /**
     * Shared with nothing else here; "fb" is the private file both reads and writes use.
     */
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("fb", Context.MODE_PRIVATE)
}
