package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/** A titled section of upcoming day rows. */
@Serializable
data class UpcomingSectionVM(
    val id: String,
    val title: String,
    val days: List<DayRowVM>,
)
