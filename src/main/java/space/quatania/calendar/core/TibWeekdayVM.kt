/*
 * Groups the script, short, latin and planet strings into one value kotlinx.serialization can
 * encode and decode.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class TibWeekdayVM(
  val script: String,
  val short: String,
  val latin: String,
  val planet: String,
)
