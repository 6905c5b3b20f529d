package space.quatania.calendar.ui.design

/**
 * Scale factors for larger type sizes.
 */
internal object TypeCap {
    /**
     * Each factor multiplies a base size, and all three are greater than one.
     */
    const val AX2 = 1.9411764f
    const val X_LARGE = 1.117647f
    const val XXX_LARGE = 1.3529412f
}
