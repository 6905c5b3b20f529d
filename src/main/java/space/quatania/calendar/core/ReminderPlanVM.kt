package space.quatania.calendar.core

import kotlinx.serialization.Serializable

/**
 * The core's reminder plan: every future reminder.
 */
@Serializable
data class ReminderPlanVM(
    val reminders: List<Reminder>,
)
