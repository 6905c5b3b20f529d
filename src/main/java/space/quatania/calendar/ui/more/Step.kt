/*
 * Names the two first-run onboarding steps; the onboarding sheet lists Reminders before Widget,
 * each only while it still applies.
 */
package space.quatania.calendar.ui.more

enum class Step { Reminders, Widget }
