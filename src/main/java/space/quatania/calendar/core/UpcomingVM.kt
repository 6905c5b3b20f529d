package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/**
 * The upcoming listing as serializable data: the anchor it is listed [from],
 * the search [query] and [filter], the counts, and the rendered [sections].
 */
@Serializable
data class UpcomingVM(
    val from: String,
    val query: String,
    val filter: String,
    val total: Int,
    val shown: Int,
    val sections: List<UpcomingSectionVM>,
    /** The empty-state line; optional and left out of the encoding when null. */
    val empty: String? = null,
)
