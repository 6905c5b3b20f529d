/*
 * Draws the window outline as the union of an oval, whose upper half is the crown, and a rectangle
 * starting at that oval's midline. createOutline passes its inset to archPath, and crownHeight is
 * also used to place the moon.
 */
package space.quatania.calendar.ui.window

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** The window silhouette: a rounded crown over a rectangular body. */
class ArchShape(private val inset: Float = 0f) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline = Outline.Generic(archPath(size, inset))

    companion object {
        /** Crown height: a semicircle, but never taller than half the window. */
        fun crownHeight(width: Float, height: Float): Float = minOf(width / 2f, height / 2f)

        fun archPath(size: Size, inset: Float): Path {
            val rect = Rect(inset, inset, size.width - inset, size.height - inset)
            // An inset of half the width or height or more leaves nothing to draw, so an empty
            // path is returned.
            if (rect.width <= 0f || rect.height <= 0f) return Path()
            val crownH = crownHeight(rect.width, rect.height)
            val crown = Path().apply {
                // For a 300×400 rect, crownH is 150, so this oval is a 300×300 circle.
                addOval(Rect(rect.left, rect.top, rect.right, rect.top + 2 * crownH))
            }
            val body = Path().apply {
                addRect(Rect(rect.left, rect.top + crownH, rect.right, rect.bottom))
            }
            return Path.combine(PathOperation.Union, crown, body)
        }
    }
}
