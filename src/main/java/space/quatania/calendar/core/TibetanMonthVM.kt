package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/** Number, name and ordinal of a Tibetan month. */
@Serializable
data class TibetanMonthVM(
    val number: Int,
    val name: String,
    val ordinal: String,
)
