package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/**
 * The desktop widget's decision as serializable data: whether to [write], an
 * optional [reason], and the version, zone and locale it was made for.
 */
@Serializable
data class WidgetDecisionVM(
    val write: Boolean,
    val reason: String? = null,
    val version: Int,
    val zone: String,
    val locale: String,
    val clockAgrees: Boolean,
)
