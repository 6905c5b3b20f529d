/*
 * Holds one locale string as a value that kotlinx.serialization can encode and decode.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedLocaleVM(
  val locale: String,
)
