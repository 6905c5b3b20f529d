/*
 * Gives each sans cut a numeric weight; bolder steps up one cut, stopping at Bold.
 */
package space.quatania.calendar.ui.design

/** The available sans weights. */
enum class SansCut(
    val weight: Int,
) {
    Regular(400),
    Semibold(600),
    Bold(700),
    ;

    val bolder: SansCut get() = if (this == Regular) Semibold else Bold
}
