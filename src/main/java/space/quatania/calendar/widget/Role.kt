/*
 * Lists each text style the widget can ask for as a size, a family and flags. Bold, italic and
 * caps default to off, so each entry names only the flags it turns on.
 */
package space.quatania.calendar.widget

/**
 * A named text role: size, font family and style flags as values.
 */
enum class Role(
    val size: Float,
    val family: Family,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val caps: Boolean = false,
) {
    Name(16f, Family.Serif, bold = true),
    /**
     * Same style as Name, one point smaller.
     */
    NameSmall(15f, Family.Serif, bold = true),
    FooterName(13f, Family.Serif),
    Note(12f, Family.Serif, italic = true),
    Weekday(11f, Family.SansMedium, caps = true),
    Meta(13f, Family.Sans),
    MetaStrong(13f, Family.SansMedium),
    Countdown(11f, Family.SansMedium, caps = true),

    // Month.
    MonthTitle(11f, Family.SansMedium, caps = true),
    GridHead(10f, Family.SansMedium, caps = true),
    GridNumber(13f, Family.Serif),
    GridNumberStrong(13f, Family.Serif, bold = true),
    GridLunar(10f, Family.Serif),

    Message(14f, Family.Sans),
}
