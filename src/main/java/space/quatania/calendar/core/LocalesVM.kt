/*
 * Serializable pair of a current string and a LocaleVM list; nothing here checks that current
 * matches any entry.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalesVM(
    val current: String,
    val locales: List<LocaleVM>
)
