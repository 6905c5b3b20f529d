package space.quatania.calendar.ui.design

/**
 * Which of the two moon glyphs a view draws.
 */
enum class MoonGlyphStyle {
    /** For printed surfaces. */
    Printed,
    /** For lapis surfaces. */
    OnLapis,
}
