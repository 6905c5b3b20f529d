@file:JvmName("CalendarAppKt")

package space.quatania.calendar.app

import android.content.Context

/** The application object, reached from any context. */
val Context.calendarApp: CalendarApp
    get() = applicationContext as CalendarApp
