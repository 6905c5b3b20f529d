/*
 * Models a typeface choice as either a serif or a sans cut and derives family, weight and italic
 * style from that cut. Families come from the cached loaders in Faces.
 */
package space.quatania.calendar.ui.design

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** A typeface cut with its font family, weight and italic flag. */
sealed interface Face {

    data class Serif(val cut: SerifCut) : Face

    data class Sans(val cut: SansCut) : Face

    /**
     * Going through the Faces caches means a repeated cut reuses its family rather than building a
     * new one.
     */
    val family: FontFamily
        get() = when (this) {
            is Serif -> Faces.serif(cut)
            is Sans -> Faces.sans(cut)
        }

    val weight: FontWeight
        get() = when (this) {
            is Serif -> FontWeight(cut.weight)
            is Sans -> FontWeight(cut.weight)
        }

    /**
     * Sans cuts are never italic; only a Serif whose cut is italic reports true.
     */
    val italic: Boolean
        get() = this is Serif && cut.italic
}
