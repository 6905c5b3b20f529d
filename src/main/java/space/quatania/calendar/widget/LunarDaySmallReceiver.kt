/*
 * Routes the system's widget broadcasts for the small size to a LunarDaySmall instance.
 */
package space.quatania.calendar.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class LunarDaySmallReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = LunarDaySmall()
}
