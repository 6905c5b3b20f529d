package space.quatania.calendar

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.util.SizeF
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.xmlpull.v1.XmlPullParser
import space.quatania.calendar.widget.LunarDayLargeReceiver
import space.quatania.calendar.widget.LunarDayMediumReceiver
import space.quatania.calendar.widget.LunarDaySmallReceiver
import space.quatania.calendar.widget.WidgetTable

/**
 * The start's widget mode: Robolectric plays the launcher. Launches the app once, so that its refresh
 * writes the widget table, places the three widgets, lets the app's own code draw them, prints their
 * texts and saves a picture of each. Optional: -Dlocale=uk and -Dzone=Europe/Kyiv set the device's.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartWidgets {
    @Test
    fun start() {
        Host.deviceFromProperties()
        Launcher.withWorkManager {
            Host.launch()
            Host.pump { WidgetTable.load(Host.app) != null }
            val placed = Launcher.place()
            Launcher.draw(placed.values)
            for ((size, widget) in placed) {
                println("$size widget:")
                Launcher.texts(widget.id).forEach { println("  $it") }
                val png = File("target/screens/widget-$size.png").absoluteFile
                Launcher.picture(widget, png)
                println("  picture: $png")
            }
        }
    }
}

/** The launcher's part for the widgets: WorkManager for Glance's sessions, placing, reading and drawing. */
internal object Launcher {
    class Placed(val id: Int, val width: Int, val height: Int)

    private val receivers = listOf(
        "small" to LunarDaySmallReceiver::class.java,
        "medium" to LunarDayMediumReceiver::class.java,
        "large" to LunarDayLargeReceiver::class.java,
    )

    /** A phone launcher's cell, in dp: four columns on a 360-dp-wide screen. */
    private const val CELL = 85

    /**
     * Ids are never handed out twice, as a launcher's host allocates them: Glance keeps each widget's
     * session in the process under its id, and a session of an earlier test would take a reused one.
     */
    private var lastId = 0

    private val manager get() = AppWidgetManager.getInstance(Host.app)

    /** Runs [block] with a WorkManager of this application's own, as a test host sets it up. */
    fun <T> withWorkManager(block: () -> T): T {
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(Host.app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        try {
            return block()
        } finally {
            WorkManagerImpl.setDelegate(null)
        }
    }

    /** Installs each provider the manifest declares and places one widget of it, as many cells as it asks for. */
    fun place(): Map<String, Placed> {
        val app = Host.app
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        return receivers.associate { pair ->
            val component = ComponentName(app, pair.second)
            val info = providerInfo(component)
            shadowOf(manager).addInstalledProvider(info)
            val density = app.resources.displayMetrics.density
            // The cells that the least size asks for (70 n − 30 dp), as the launcher lays them out.
            val width = ((info.minWidth / density).toInt() + 30) / 70 * CELL
            val height = ((info.minHeight / density).toInt() + 30) / 70 * CELL
            val options = Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
                putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(width.toFloat(), height.toFloat())))
            }
            val id = ++lastId
            manager.bindAppWidgetIdIfAllowed(id, component, options)
            // The system's part: a newly placed widget's provider is asked to update it. Robolectric
            // also hands an explicit broadcast to every receiver whose filter takes its action; a data
            // URI that no filter takes keeps it to the named receiver, as Android does.
            app.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:$id")).setComponent(component)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
            )
            pair.first to Placed(id, width, height)
        }
    }

    private fun providerInfo(component: ComponentName): AppWidgetProviderInfo {
        val pm = Host.app.packageManager
        val receiver = pm.getReceiverInfo(component, PackageManager.GET_META_DATA)
        val parser = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
        while (parser.next() != XmlPullParser.START_TAG) Unit
        val attrs = Host.app.obtainStyledAttributes(Xml.asAttributeSet(parser), intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight))
        return AppWidgetProviderInfo().apply {
            provider = component
            providerInfo = receiver
            minWidth = attrs.getDimensionPixelSize(0, 0)
            minHeight = attrs.getDimensionPixelSize(1, 0)
            attrs.recycle()
        }
    }

    /** Pumps until every widget in [placed] shows texts that [done] accepts. */
    fun draw(placed: Collection<Placed>, done: (List<String>) -> Boolean = { it.isNotEmpty() }): Boolean =
        Host.pump { placed.all { done(texts(it.id)) } }

    fun view(id: Int): View? = shadowOf(manager).getViewFor(id)

    /** The texts and content descriptions of the widget's shown views, in drawing order. */
    fun texts(id: Int): List<String> {
        val all = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            (view as? TextView)?.text?.let { all += it.toString() }
            view.contentDescription?.let { all += it.toString() }
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        view(id)?.let(::walk)
        return all.filter { it.isNotBlank() }
    }

    /** Lays the widget's views out in a frame of its size and saves them as a PNG. */
    fun picture(widget: Placed, file: File) {
        val view = checkNotNull(view(widget.id)) { "widget ${widget.id} was never drawn" }
        val density = Host.app.resources.displayMetrics.density
        val width = (widget.width * density).toInt()
        val height = (widget.height * density).toInt()
        val frame = FrameLayout(Host.app)
        frame.addView(view, FrameLayout.LayoutParams(width, height))
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        frame.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        frame.draw(Canvas(bitmap))
        frame.removeView(view)
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
