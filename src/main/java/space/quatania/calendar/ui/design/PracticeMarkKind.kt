package space.quatania.calendar.ui.design

/**
 * Kinds of practice mark.
 */
enum class PracticeMarkKind { Practice, Festival, Eclipse }
