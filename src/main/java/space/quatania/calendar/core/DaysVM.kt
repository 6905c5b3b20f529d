/*
 * Serializable data holder pairing two strings with a list of day rows.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class DaysVM(
  val from: String,
  val around: String,
  val days: List<DayRowVM>,
)
