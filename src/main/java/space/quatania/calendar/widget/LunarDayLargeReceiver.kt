/*
 * Routes the system's widget broadcasts for the large size to a LunarDayLarge instance.
 */
package space.quatania.calendar.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class LunarDayLargeReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = LunarDayLarge()
}
