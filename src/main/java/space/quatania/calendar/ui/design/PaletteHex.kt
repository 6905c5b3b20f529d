package space.quatania.calendar.ui.design

/**
 * Raw palette values as RGB hex: the lapis configurations and the fixed inks.
 */
object PaletteHex {
    /**
     * These are 24-bit RGB without alpha; pass them through rgb() to get a Color.
     */
    const val MOONGLOW = 0x3A4A7A
    const val NIGHT_LOTUS = 0xE48AAD
    const val CONCH = 0xF3ECE0

    /** Lapis in light: (top, mid, low). */
    val lapisLight = Triple(0x0E1530, 0x16203F, 0x1E2A52)

    /** Lapis in dark: (top, mid, low). */
    val lapisDark = Triple(0x0A0F24, 0x111934, 0x172146)
}
