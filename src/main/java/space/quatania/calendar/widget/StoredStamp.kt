package space.quatania.calendar.widget

import kotlinx.serialization.Serializable
import space.quatania.calendar.core.WidgetStamp

/**
 * Stored widget stamp; [forCore] yields the core [WidgetStamp] without the build and
 * tzdata fields.
 */
@Serializable
data class StoredStamp(
    val version: Int,
    val locale: String,
    val zone: String,
    val through: String,
    val build: String,
    val tzdata: String,
) {
    /**
     * Stamps that differ only in build or tzdata give the same core stamp arguments.
     */
    fun forCore(): WidgetStamp = WidgetStamp(version, locale, zone, through)
}
