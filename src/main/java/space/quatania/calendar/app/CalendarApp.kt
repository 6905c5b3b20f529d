package space.quatania.calendar.app

import android.app.Application
import android.content.Context
import space.quatania.calendar.core.CoreService

/**
 * The process-wide singletons, built lazily on first use.
 */
class CalendarApp : Application() {

    val core: CoreService by lazy { CoreService(this) }

    /**
     * Reading state first also builds core, which AppState takes.
     */
    val state: AppState by lazy { AppState(this, core) }
}

/** The application object, reached from any context. */
val Context.calendarApp: CalendarApp
    get() = applicationContext as CalendarApp
