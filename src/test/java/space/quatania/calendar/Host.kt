package space.quatania.calendar

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.LocaleList
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import space.quatania.calendar.app.CalendarApp

/** The phone's part around the app under Robolectric: launching, waiting, reading, tapping and drawing the screen. */
object Host {
    const val DATE = "space.quatania.calendar.DATE"

    val app: CalendarApp get() = RuntimeEnvironment.getApplication() as CalendarApp

    /** Runs the main looper, its clock moving, until [done] holds or [seconds] of real time pass. */
    fun pump(seconds: Int = 60, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    /** Launches MainActivity as the launcher, a notification or a widget does, and waits for the core's Today. */
    fun launch(date: String? = null): ActivityController<MainActivity> {
        freshFrames()
        // Frames wait for the clock, as on a phone; Robolectric's default vsync answers at once, and
        // a popup that asks for the next frame in each frame (a dropdown menu) then never idles.
        ShadowChoreographer.setPaused(true)
        val intent = Intent(app, MainActivity::class.java)
        date?.let { intent.putExtra(DATE, it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        pump { app.state.today.value != null || app.state.failure.value != null }
        pump(1)
        return controller
    }

    /** Compose keeps one UI dispatcher per JVM, bound to the first test's Choreographer; Robolectric makes a new one per test. */
    private fun freshFrames() {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (o in listOf(ui, ui.frameClock)) ReflectionHelpers.setField(o, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
    }

    fun nodes(activity: Activity): List<SemanticsNode> = nodes(activity.window.decorView)

    /** The semantics nodes of a window, laid out first: Robolectric draws nothing by itself, so lazy rows would stay unplaced. */
    fun nodes(window: View): List<SemanticsNode> {
        val root = composeView(window) ?: return emptyList()
        root.measureAndLayoutForTest()
        val all = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return all
    }

    fun composeView(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeView(view.getChildAt(it)) }
        else -> null
    }

    fun text(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "") +
            (node.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    /** Every text on the screen, and each content description, in drawing order. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        listOf(text(node)) + (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    }.filter { it.isNotBlank() }

    /** Taps the first element showing [label] (text or description), through its click action. */
    fun tap(activity: Activity, label: String) = click(nodes(activity).first { n ->
        text(n).contains(label) || n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.contains(label) } == true
    })

    /** Taps [node] through its own click action or its nearest clickable parent's. */
    fun click(node: SemanticsNode) {
        var clickable: SemanticsNode? = node
        while (clickable != null && SemanticsActions.OnClick !in clickable.config) clickable = clickable.parent
        checkNotNull(clickable) { "nothing to tap at ${text(node)}" }.config[SemanticsActions.OnClick].action!!.invoke()
        pump(2)
    }

    /** Sets the device's time zone and language from the start's -Dzone and -Dlocale, where given. */
    fun deviceFromProperties() {
        System.getProperty("zone")?.takeIf { it.isNotBlank() }?.let { TimeZone.setDefault(TimeZone.getTimeZone(it)) }
        System.getProperty("locale")?.takeIf { it.isNotBlank() }?.let {
            Locale.setDefault(Locale.forLanguageTag(it))
            LocaleList.setDefault(LocaleList.forLanguageTags(it))
            RuntimeEnvironment.setQualifiers("+" + Locale.forLanguageTag(it).language)
        }
    }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
