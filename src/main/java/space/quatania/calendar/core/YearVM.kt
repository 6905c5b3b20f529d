/*
 * Serializable year record with a required label and number.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/**
 * Element and animal default to null, so decoded input may omit them.
 */
@Serializable
data class YearVM(
    val label: String,
    val element: String? = null,
    val animal:  String? = null,
    val number:  Int
)
