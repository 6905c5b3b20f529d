package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/** Today's date as an ISO string, together with its time zone. */
@Serializable
data class TodayIsoVM(
    val today: String,
    val zone: String,
)
