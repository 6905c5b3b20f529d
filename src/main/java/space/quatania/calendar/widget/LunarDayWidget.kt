package space.quatania.calendar.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Common body of the lunar day widgets; subclasses pick the shape. */
abstract class LunarDayWidget(private val shape: WidgetShape) : GlanceAppWidget() {

    /**
     * Exact mode hands the content the real size of each placed widget, so one layout serves every
     * size it is stretched to.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Schedule the next turnover off the main thread before composing.
        withContext(Dispatchers.IO) { WidgetTurnover.schedule(context) }
        // provideContent does not return while the widget session lives, so scheduling has to
        // happen before it.
        provideContent { LunarDayFace(shape) }
    }
}
