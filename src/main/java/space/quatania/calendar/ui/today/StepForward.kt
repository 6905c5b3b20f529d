package space.quatania.calendar.ui.today

import space.quatania.calendar.ui.design.Haptics

/** Step the scrub forward one whole day. */
internal class StepForward(
    private val scrub: MoonScrub,
    private val haptics: Haptics,
) {
    /**
     * Always one step of +1, independent of any drag distance.
     */
    suspend operator fun invoke() = scrub.step(+1, haptics)
}

/** The "next day" accessibility action. */
internal suspend fun moveNext(scrub: MoonScrub, haptics: Haptics) = StepForward(scrub, haptics)()
