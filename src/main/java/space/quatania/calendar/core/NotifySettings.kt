/*
 * Serializable notification preferences, defaulting to disabled, filter "all", firing at 20:00.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class NotifySettings(
    val enabled: Boolean = false,
    val filter: String = "all",
    val time: String = "20:00", // HH:mm
)
