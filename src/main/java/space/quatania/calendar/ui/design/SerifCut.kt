/*
 * Pairs each serif cut with a numeric weight, an optical size and an italic flag, in five size
 * groups from display at 60 down to caption at 8. The upright and bolder lookups only move between
 * cuts of the same optical size, so a caller can derive a roman or heavier form without changing
 * size.
 */
package space.quatania.calendar.ui.design

/**
 * Serif cuts by weight, optical size and italic.
 */
enum class SerifCut(
    val weight: Int,
    val opticalSize: Float,
    val italic: Boolean = false,
) {
    /**
     * Display has no Bold cut, so bolder stops at DisplaySemibold.
     */
    DisplayLight(300, 60f),
    DisplayRegular(400, 60f),
    DisplaySemibold(600, 60f),
    
    SubheadLight(300, 32f),
    SubheadRegular(400, 32f),
    SubheadSemibold(600, 32f),
    SubheadBold(700, 32f),
    
    TextRegular(400, 20f),
    TextSemibold(600, 20f),
    TextBold(700, 20f),
    
    SmTextRegular(400, 16f),
    SmTextSemibold(600, 16f),
    SmTextBold(700, 16f),
    /**
     * Only the two smallest sizes have italics, and only at 400 and 600, so bolder of any italic
     * is its semibold italic.
     */
    SmTextItalic(400, 16f, true),
    SmTextSemiboldItalic(600, 16f, true),
    
    CaptionRegular(400, 8f),
    CaptionSemibold(600, 8f),
    CaptionBold(700, 8f),
    CaptionItalic(400, 8f, true),
    CaptionSemiboldItalic(600, 8f, true),
    ;

    /** The upright counterpart of this cut */
    val upright: SerifCut get() = when (this) {
        // Non-italic cuts reach the else branch and return themselves, so a new italic cut must be
        // listed here or upright leaves it italic.
        SmTextItalic         -> SmTextRegular
        SmTextSemiboldItalic -> SmTextSemibold
        CaptionItalic        -> CaptionRegular
        CaptionSemiboldItalic -> CaptionSemibold
        else                 -> this
    }

    /** The next heavier cut of the same size and style, or this cut if it is already the heaviest. */
    val bolder: SerifCut get() = when (this) {
        // This when names every entry and has no else branch, so the code will not compile until a
        // new cut is given a bolder target here.
        SmTextItalic, SmTextSemiboldItalic   -> SmTextSemiboldItalic
        CaptionItalic, CaptionSemiboldItalic -> CaptionSemiboldItalic
        // Example: DisplayLight goes to DisplayRegular, and two more steps both give
        // DisplaySemibold.
        DisplayLight                         -> DisplayRegular
        DisplayRegular, DisplaySemibold      -> DisplaySemibold
        SubheadLight                         -> SubheadRegular
        SubheadRegular                       -> SubheadSemibold
        SubheadSemibold, SubheadBold         -> SubheadBold
        TextRegular                          -> TextSemibold
        TextSemibold, TextBold               -> TextBold
        SmTextRegular                        -> SmTextSemibold
        SmTextSemibold, SmTextBold           -> SmTextBold
        CaptionRegular                       -> CaptionSemibold
        CaptionSemibold, CaptionBold         -> CaptionBold
    }
}
