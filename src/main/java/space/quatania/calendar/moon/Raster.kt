package space.quatania.calendar.moon

import androidx.compose.ui.graphics.ImageBitmap

/** a phase-raster bitmap with its pixel edge and box */
internal class Raster(
    val image: ImageBitmap,
    val pixels: Int,
    val box: Double,
)
