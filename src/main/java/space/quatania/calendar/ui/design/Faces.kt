/*
 * Builds Compose font families from bundled font resources and caches one per serif or sans cut,
 * so repeated lookups return the same instance. Each cache is a plain HashMap guarded by
 * synchronizing on itself, so lookups can come from any thread.
 */
package space.quatania.calendar.ui.design

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import space.quatania.calendar.R

object Faces {

    /** Noto Serif Tibetan, loaded on first use. */
    val tibetan: FontFamily by lazy {
        FontFamily(Font(R.font.noto_serif_tibetan, FontWeight.Normal))
    }

    /**
     * Keyed by cut with no eviction, so each map grows by one entry per distinct cut ever
     * requested.
     */
    private val serifCache = HashMap<SerifCut, FontFamily>()
    private val sansCache = HashMap<SansCut, FontFamily>()

    fun serif(cut: SerifCut): FontFamily = synchronized(serifCache) {
        serifCache.getOrPut(cut) {
            // The resource file, style and optical size axis all follow the cut, so italic and
            // roman cuts get separate entries.
            FontFamily(
                Font(
                    resId = if (cut.italic) R.font.source_serif_4_italic
                    else R.font.source_serif_4_roman,
                    weight = FontWeight(cut.weight),
                    style = if (cut.italic) FontStyle.Italic else FontStyle.Normal,
                    variationSettings = FontVariation.Settings(
                        FontVariation.weight(cut.weight),
                        FontVariation.Setting("opsz", cut.opticalSize),
                    ),
                ),
            )
        }
    }

    fun sans(cut: SansCut): FontFamily = synchronized(sansCache) {
        sansCache.getOrPut(cut) {
            // Only the weight axis is set here, and one resource serves every sans cut.
            FontFamily(
                Font(
                    resId = R.font.source_sans_3,
                    weight = FontWeight(cut.weight),
                    variationSettings = FontVariation.Settings(
                        FontVariation.weight(cut.weight),
                    ),
                ),
            )
        }
    }
}
