package space.quatania.calendar.ui.today

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt
import space.quatania.calendar.core.DayRowVM
import space.quatania.calendar.ui.design.Haptic
import space.quatania.calendar.ui.design.Haptics

/**
 * The state of the moon scrub: how far from today the sphere has been moved, and the row underneath.
 * Positions are in days from today.
 */
class MoonScrub {

    /** The rows the scrub can reach; a scrub can only begin once this is set. */
    var path: MoonPath? by mutableStateOf(null)

    var active by mutableStateOf(false)
        private set

    /** Smooth position in days from today, the value the sphere is drawn from. */
    val position = Animatable(0f)

    /**
     * Last whole day a haptic was played for, so each day crossed rings once.
     */
    private var lastIndex = 0

    /** When the last scrub ended, for [suppressesTap]. */
    private var endedAt = 0L

    /** The row under the scrub, or null when the sphere is at rest. */
    val day: DayRowVM?
        get() = if (active) path?.row(position.value.roundToInt()) else null

    /** Phase-angle radians past today at the current position. */
    val angleOffset: Double
        get() = path?.delta(position.value.toDouble()) ?: 0.0

    /** Opens a scrub and ticks once. */
    fun begin(haptics: Haptics) {
        if (active || path == null) return
        active = true
        // A scrub starts at today, which the tick below already marks.
        lastIndex = 0
        haptics.play(Haptic.Tick)
    }

    /** Moves with the finger, clamped to what is reachable. */
    suspend fun move(dragPx: Float, pxPerDay: Float, haptics: Haptics) {
        val path = path ?: return
        if (!active) return
        // Example: 110 px at 22 px per day is 5 days, then capped to REACH before the path's own
        // limits.
        val raw = (dragPx / pxPerDay).toDouble().coerceIn(-REACH.toDouble(), REACH.toDouble())
        val clamped = path.clamp(raw).toFloat()
        position.snapTo(clamped)

        // Rounding makes the ring fire at the half-day point.
        val index = clamped.roundToInt()
        if (index != lastIndex) {
            lastIndex = index
            path.row(index)?.let { haptics.play(ring(it)) }
        }
    }

    /** Eases home to today. Jumps instead when [still]. */
    suspend fun end(still: Boolean) {
        if (!active) return
        // Stamped at release; the 400 ms tap window counts from here.
        endedAt = System.currentTimeMillis()
        if (still) position.snapTo(0f)
        else position.animateTo(0f, spring(dampingRatio = 1f, stiffness = 120f))
        // Cleared only after the return, so day stays shown and taps stay swallowed meanwhile.
        active = false
    }

    /** True while the next tap should be swallowed rather than read as a selection. */
    fun suppressesTap(): Boolean = active || System.currentTimeMillis() - endedAt < 400

    /** Steps to the next reachable day, for rolling without the finger. */
    suspend fun step(by: Int, haptics: Haptics) {
        val path = path ?: return
        // Unlike begin, this needs no prior scrub and plays no opening tick.
        active = true
        val target = (position.value.roundToInt() + by).toFloat()
        val clamped = path.clamp(target.toDouble()).toFloat()
        position.animateTo(clamped)
        lastIndex = clamped.roundToInt()
        path.row(lastIndex)?.let { haptics.play(ring(it)) }
    }

    private fun ring(row: DayRowVM): Haptic = when {
        // Festival or eclipse outranks a plain mark.
        row.festival || row.eclipse != null -> Haptic.GreatBell
        row.marked -> Haptic.Bell
        else -> Haptic.Tick
    }

    companion object {
        /** Density-independent pixels of drag per calendar day. */
        const val DP_PER_DAY = 22f

        /** How many days a single drag may travel either way. */
        const val REACH = 30
    }
}
