/*
 * Turns a long press followed by a drag into scrub calls. Drag start zeroes the running offset and
 * begins the scrub, each drag adds its x delta and launches a move with the total, and end or
 * cancel launches the scrub's end. Moves and ends run in the given scope, so the gesture loop
 * never waits on them.
 */
package space.quatania.calendar.ui.today

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import space.quatania.calendar.ui.design.Haptics

/** The long-press-then-drag scrub gesture. */
internal class ScrubDragHandler(
    private val scrub: MoonScrub,
    private val haptics: Haptics,
    private val scope: CoroutineScope,
    private val still: Boolean,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Converted once per invocation with this scope's density, so a day spans the same dp on
        // any screen.
        val pxPerDay = MoonScrub.DP_PER_DAY.dp.toPx()
        // Shared across drags, so drag start must reset it.
        var total = 0f
        // Vertical deltas are ignored; only x reaches the total.
        detectDragGesturesAfterLongPress(
            onDragStart = { total = 0f; scrub.begin(haptics) },
            onDragEnd = { scope.launch { scrub.end(still) } },
            onDragCancel = { scope.launch { scrub.end(still) } },
            onDrag = { change: PointerInputChange, off: Offset ->
                change.consume()
                // Horizontal drag distance accumulated since the drag started.
                total += off.x
                scope.launch { scrub.move(total, pxPerDay, haptics) }
            },
        )
    }
}

/** Runs the scrub gesture in this pointer scope; the release jumps home instead of easing when [still]. */
internal suspend fun PointerInputScope.scrubGestures(
    scrub: MoonScrub,
    haptics: Haptics,
    scope: CoroutineScope,
    still: Boolean,
) = with(ScrubDragHandler(scrub, haptics, scope, still)) { invoke() }
