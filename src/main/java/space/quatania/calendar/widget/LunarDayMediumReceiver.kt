/*
 * Routes the system's widget broadcasts for the medium size to a LunarDayMedium instance.
 */
package space.quatania.calendar.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class LunarDayMediumReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = LunarDayMedium()
}
