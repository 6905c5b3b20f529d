/*
 * Holds one day step as three strings, serializable by kotlinx.serialization.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class DayStepVM(val iso: String, val label: String, val date: String)
