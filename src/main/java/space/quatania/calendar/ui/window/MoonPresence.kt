package space.quatania.calendar.ui.window

/**
 * The moon composition's parts, each an independent factor.
 */
data class MoonPresence(
    val moon: Float = 1f,
    val halo: Float = 1f,
    val stars: Float = 1f,
    val unveil: Float = 1f,
    val eclipse: Float = 1f,
)
