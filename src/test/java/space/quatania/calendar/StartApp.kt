package space.quatania.calendar

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric plays the phone. Launches the app as Android does, waits for the core,
 * prints the texts on the screen and saves a screenshot. Optional: -Dday=YYYY-MM-DD opens that day
 * (as a notification or widget tap does), -Dlocale=uk and -Dzone=Europe/Kyiv set the device's.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        Host.deviceFromProperties()
        val activity = Host.launch(System.getProperty("day")?.takeIf { it.isNotBlank() }).get()
        Host.pump(3)
        Host.app.state.failure.value?.let { println("failure: $it") }
        Host.texts(activity).forEach(::println)
        val png = File(System.getProperty("out", "target/screens/app.png")).absoluteFile
        Host.screenshot(activity, png)
        println("screenshot: $png")
    }
}
