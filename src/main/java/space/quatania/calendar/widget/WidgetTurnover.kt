package space.quatania.calendar.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.updateAll

/**
 * Redraws the widgets when the table says the day changes, and arms the alarm for the next change.
 */
internal object WidgetTurnover {

    /** How late the alarm may fire after the change. */
    private const val WINDOW_MS = 600_000L
    /**
     * The request code is fixed, so pending() yields the same PendingIntent each time and
     * setWindow or cancel act on the one alarm instead of adding another.
     */
    private const val REQUEST = 1464419399
    const val ACTION = "space.quatania.calendar.WIDGET_TURNOVER"
    private const val TAG = "FBWidget"

    private val receivers: List<Class<out GlanceAppWidgetReceiver>> = listOf(
        LunarDaySmallReceiver::class.java,
        LunarDayMediumReceiver::class.java,
        LunarDayLargeReceiver::class.java,
    )

    /** Run the turnover now; the receiver rearms it afterwards. */
    fun refresh(context: Context) {
        // This goes through the receiver, so the redraw and the rearm for a manual refresh follow
        // the same path as an alarm.
        context.sendBroadcast(
            Intent(context, WidgetTurnoverReceiver::class.java).setAction(ACTION)
        )
    }

    /**
     * Redraw every widget at once, whatever it was woken by.
     */
    suspend fun updateAll(context: Context) {
        val app = context.applicationContext
        // First, so every widget reads the new value when it is recomposed.
        WidgetSignal.bump()
        LunarDaySmall().updateAll(app)
        LunarDayMedium().updateAll(app)
        LunarDayLarge().updateAll(app)
    }

    /**
     * Arm the next turnover, or arm nothing.
     *
     * Arms for the next change when there is a widget to redraw and the table knows when that is;
     * cancels the alarm otherwise.
     */
    fun schedule(context: Context) {
        val app = context.applicationContext
        val am = app.getSystemService(AlarmManager::class.java) ?: return

        val pending = pending(app)

        val turning = if (hasWidgets(app)) {
            // The argument is seconds since the epoch. A missing table or no next change leaves
            // turning null, which cancels the alarm.
            WidgetTable.load(app)?.nextChange(System.currentTimeMillis() / 1000.0)
        } else {
            null
        }
        if (turning == null) {
            am.cancel(pending)
            return
        }

        // A second past the change.
        val at = (turning * 1000).toLong() + 1_000L
        // RTC does not wake the device; a sleeping device runs it on next wake. Otherwise it fires
        // anywhere in the ten minutes after at.
        am.setWindow(AlarmManager.RTC, at, WINDOW_MS, pending)
        Log.i(TAG, "widget turnover armed for $at")
    }

    /** Is there anything for an alarm to redraw? */
    private fun hasWidgets(context: Context): Boolean {
        val manager = AppWidgetManager.getInstance(context) ?: return false
        // True when any of the three sizes has at least one placed widget.
        return receivers.any { receiver ->
            manager.getAppWidgetIds(ComponentName(context, receiver)).isNotEmpty()
        }
    }

    private fun pending(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST,
            Intent(context, WidgetTurnoverReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
