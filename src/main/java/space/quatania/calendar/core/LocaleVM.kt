/*
 * Serializable record of one locale's codes and names; if draft, coverage or missing are omitted,
 * they default to false, 100 and 0.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class LocaleVM(
    val code: String,
    val bcp47: String,
    val native: String,
    val english: String,
    val draft: Boolean = false,
    val coverage: Int = 100,
    val missing: Int = 0
)
