/*
 * Handles the turnover broadcast: on a shared background scope it redraws every widget, then arms
 * the next alarm, holding the broadcast open until that work ends.
 */
package space.quatania.calendar.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Redraws the widgets when the turnover fires, then arms the next one. */
internal class WidgetTurnoverReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns; finish must run on every
        // path, hence the finally.
        val done = goAsync()
        scope.launch {
            try {
                WidgetTurnover.updateAll(app)
                WidgetTurnover.schedule(app)
            } catch (e: Exception) {
                Log.w("FBWidget", "widget turnover failed", e)
            } finally {
                done.finish()
            }
        }
    }

    private companion object {
        /**
         * SupervisorJob keeps one failed turnover from cancelling this scope for later broadcasts.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
}
