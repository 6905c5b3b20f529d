package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/**
 * One planned reminder: the local wall-clock time it fires at, the iso [date] it opens, and the
 * notification's [title] and [body].
 */
@Serializable
data class Reminder(
    val id: String,
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val date: String,
    val title: String,
    val body: String,
)
