package space.quatania.calendar.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import space.quatania.calendar.widget.WidgetTurnover

/** Files the saved reminders and the widget turnover again after a restart or an update. */
internal class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Reminders.refile(context)
        WidgetTurnover.schedule(context)
    }
}
