package space.quatania.calendar.ui.today

import space.quatania.calendar.ui.design.Haptics

/** Step the scrub back one whole day. */
internal class StepBackward(
    private val scrub: MoonScrub,
    private val haptics: Haptics,
) {
    /**
     * Mirror of StepForward: always one step of -1.
     */
    suspend operator fun invoke() = scrub.step(-1, haptics)
}

/** The "previous day" accessibility action. */
internal suspend fun movePrevious(scrub: MoonScrub, haptics: Haptics) = StepBackward(scrub, haptics)()
