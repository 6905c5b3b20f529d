/*
 * Serializable text segment; tibetan and muted default false, reportKey defaults null.
 */
package space.quatania.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class FactPartVM(
    val text: String,
    val tibetan: Boolean = false,
    val muted: Boolean = false,
    val reportKey: String? = null,
)
