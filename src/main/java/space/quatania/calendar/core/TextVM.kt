/*
 * Wraps a single text string in a value that kotlinx.serialization can encode and decode.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class TextVM(
  val text: String,
)
