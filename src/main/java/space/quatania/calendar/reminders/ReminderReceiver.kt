package space.quatania.calendar.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Posts the reminder an alarm filed by [Reminders] carries. */
internal class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) = Reminders.post(context, intent)
}
