/*
 * Serializable value holding a key, a kind, festival and tsog flags, three text fields and an
 * optional detail that defaults to null.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class ObservanceVM(
    val key: String,
    val kind: String,
    val festival: Boolean,
    val tsog: Boolean,
    val title: String,
    val short: String,
    val note: String,
    val detail: String? = null,
)
