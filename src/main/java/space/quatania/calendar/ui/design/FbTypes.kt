/*
 * Defines the app's fixed set of text roles as FbType values, created once when the object is
 * first accessed. The private builders serif and sans wrap a cut in Face.Serif or Face.Sans and
 * pass the remaining settings by position to FbType's constructor. As a result, serif roles are
 * never set in capitals and sans roles never use tabular figures. Callers pick a role and resolve
 * it with FbType.style or span during composition.
 */
package space.quatania.calendar.ui.design

/**
 * Typography roles — each binds a face cut to a size.
 */
object FbTypes {

    /**
     * Roles with maxScale stop growing once the user's font scale exceeds it, because FbType.style
     * multiplies the size by maxScale / fontScale; uncapped roles such as colophon keep growing.
     */
    val masthead = sans(SansCut.Regular, 16f, tracking = 0.18f, caps = true, maxScale = TypeCap.X_LARGE)
    val runningHead = sans(SansCut.Regular, 15f, tracking = 0.10f, caps = true, maxScale = TypeCap.XXX_LARGE)
    val runningSub = serif(SerifCut.CaptionItalic, 12f, maxScale = TypeCap.XXX_LARGE)
    val tabLabel = sans(SansCut.Semibold, 11f, tracking = 0.06f, maxScale = TypeCap.XXX_LARGE)
    val colophon = sans(SansCut.Regular, 13f, tracking = 0.10f, caps = true)

    val displayXL = serif(SerifCut.DisplayRegular, 32f, tracking = -0.01f)
    val displayL = serif(SerifCut.SubheadSemibold, 24f)
    val displayM = serif(SerifCut.SubheadSemibold, 22f)
    val displayS = serif(SerifCut.TextSemibold, 19f)
    val pageDate = serif(SerifCut.TextRegular, 19f)
    /**
     * FbType.style halves this -0.02em tracking to -0.01em once fontScale reaches 1.6. Tabular
     * figures keep digit widths equal, so changing numbers do not shift sideways.
     */
    val heroNumeral = serif(SerifCut.DisplayLight, 64f, tracking = -0.02f, tabular = true, maxScale = TypeCap.AX2)
    val dayNumeral = serif(SerifCut.DisplayLight, 44f, tracking = -0.02f, tabular = true, maxScale = TypeCap.AX2)
    val rowNumeral = serif(SerifCut.SubheadRegular, 22f, tabular = true)
    val rowNumeralMarked = serif(SerifCut.SubheadSemibold, 22f, tabular = true)
    val rowTitle = serif(SerifCut.SubheadRegular, 20f)
    val nameSmall = serif(SerifCut.SmTextSemibold, 15f, maxScale = TypeCap.XXX_LARGE)

    /**
     * Leading sets line height from the capped size: for note at 15sp with no cap applied, that is
     * 15 × 1.45 = 21.75sp, centred with no trim.
     */
    val note = serif(SerifCut.SmTextItalic, 15f, leading = 1.45f)
    val dek = serif(SerifCut.SmTextItalic, 17f, leading = 1.45f)
    val reading = serif(SerifCut.SmTextRegular, 17f, leading = 1.6f)
    val prose = serif(SerifCut.SmTextRegular, 16f, leading = 1.45f)
    val factValue = serif(SerifCut.SmTextRegular, 17f, leading = 1.4f)
    val windowCaption = sans(SansCut.Regular, 16f, maxScale = TypeCap.AX2)
    val gridNumeral = serif(SerifCut.SmTextRegular, 17f, tabular = true, maxScale = TypeCap.AX2)
    val gridNumeralStrong = serif(SerifCut.SmTextSemibold, 17f, tabular = true, maxScale = TypeCap.AX2)
    val monthStart = serif(SerifCut.CaptionItalic, 11f, maxScale = TypeCap.AX2)
    val stepNumeral = serif(SerifCut.SubheadSemibold, 22f, tabular = true)

    val kicker = sans(SansCut.Regular, 14f, tracking = 0.10f, caps = true)
    val eyebrow = sans(SansCut.Regular, 13f, tracking = 0.10f, caps = true)
    val countdown = sans(SansCut.Semibold, 13f, tracking = 0.10f, caps = true)
    val meta = sans(SansCut.Regular, 16f, leading = 1.3f)
    val metaSmall = sans(SansCut.Regular, 14f, leading = 1.3f)
    val metaStrong = sans(SansCut.Semibold, 14f, leading = 1.3f)
    val label = sans(SansCut.Regular, 18f)
    val button = sans(SansCut.Semibold, 15f, tracking = 0.10f, caps = true)
    val weekdayHead = sans(SansCut.Semibold, 11f, tracking = 0.10f, caps = true, maxScale = TypeCap.AX2)
    val gridLunar = serif(SerifCut.CaptionRegular, 11f, tabular = true, maxScale = TypeCap.AX2)

    /**
     * Arguments reach FbType by position in the order face, size, tracking, caps, leading,
     * tabular, maxScale, with caps fixed to false; reordering either list would silently mismatch
     * values.
     */
    private fun serif(
        cut: SerifCut,
        size: Float,
        tracking: Float = 0f,
        leading: Float? = null,
        tabular: Boolean = false,
        maxScale: Float? = null,
    ): FbType = FbType(Face.Serif(cut), size, tracking, false, leading, tabular, maxScale)

    /**
     * Here tabular is fixed to false, so a sans role has no way to request tnum figures.
     */
    private fun sans(
        cut: SansCut,
        size: Float,
        tracking: Float = 0f,
        caps: Boolean = false,
        leading: Float? = null,
        maxScale: Float? = null,
    ): FbType = FbType(Face.Sans(cut), size, tracking, caps, leading, false, maxScale)
}
