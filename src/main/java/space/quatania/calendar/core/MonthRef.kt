package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/**
 * Lightweight reference to a month of a given year.
 */
@Serializable
data class MonthRef(val year: Int, val month: Int)
