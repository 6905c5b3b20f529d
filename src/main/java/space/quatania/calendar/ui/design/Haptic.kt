package space.quatania.calendar.ui.design

/**
 * Haptic gestures; each maps to a feedback constant in [Haptics.play].
 */
enum class Haptic {
    /**
     * Every entry must be mapped in the exhaustive when inside Haptics.play.
     */
    Tick,

    Bell,

    GreatBell,

    Settle,
}
