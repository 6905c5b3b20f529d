/*
 * Serializable fact pairing an id and label with ordered FactPartVM segments.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class FactVM(val id: String, val label: String, val parts: List<FactPartVM>)
