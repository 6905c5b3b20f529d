package space.quatania.calendar.widget

/**
 * What the words print: the texts, their sizes and how many lines the name takes.
 */
internal class WordsPlan(
    val eyebrow: String,
    val eyebrowSize: Float,
    val unitSize: Float,
    val name: String,
    val nameLines: Int,
    val note: Boolean,
)
