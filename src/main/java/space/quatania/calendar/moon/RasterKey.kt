package space.quatania.calendar.moon

/** the inputs a phase raster is built from */
internal data class RasterKey(
    val angle: Double,
    val librationX: Float,
    val librationY: Float,
    val eclipse: MoonRaster.Eclipse?,
    val progress: Float,
    val pixels: Int,
    val dark: Boolean,
)
