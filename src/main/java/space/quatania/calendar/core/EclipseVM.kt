/*
 * Serializable data holder of five plain strings, with value-based equality and copying.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class EclipseVM(
  val body: String,
  val kind: String,
  val peak: String,
  val text: String,
  val peakText: String,
)
