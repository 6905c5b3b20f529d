/*
 * Serializable record pairing a version number with locale, zone and through strings.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class WidgetStamp(
    val version: Int,
    val locale: String,
    val zone: String,
    val through : String,
)
