package space.quatania.calendar.ui.today

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import space.quatania.calendar.core.DayRowVM
import space.quatania.calendar.moon.MoonMath
import space.quatania.calendar.ui.design.FbTypes
import space.quatania.calendar.ui.design.Haptic
import space.quatania.calendar.ui.design.Haptics
import space.quatania.calendar.ui.design.LineRun
import space.quatania.calendar.ui.design.Palette
import space.quatania.calendar.ui.design.MixedLine
import space.quatania.calendar.ui.design.dotsHeld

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
        get() = if (active || position.value != 0f) path?.row(position.value.roundToInt()) else null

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

    /**
     * Steps to the next reachable day, for rolling without the finger, and rests there until a
     * step back to today or a drag. A rest off today is no drag, so a tap on the plate still opens.
     */
    suspend fun step(by: Int, haptics: Haptics) {
        val path = path ?: return
        // Unlike begin, this needs no prior scrub and plays no opening tick.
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

/**
 * The scrub read-out: one pill, with its semantics cleared, showing
 * date · lunar day and Tibetan numeral · moon · lead observance in one line.
 */
@Composable
fun ScrubReadOut(day: DayRowVM, modifier: Modifier = Modifier) {
    val p = Palette.current
    val t = FbTypes
    val line = t.meta.span(p.ink1)
    val content = buildList {
        add(LineRun.Latin(
            dotsHeld(day.dateShort + " · " + day.lunar + " "),
            line,
        ))
        // The numeral is sized at 1.1 times the surrounding meta text.
        add(LineRun.Tibetan(
            day.numeral,
            (t.meta.size * 1.1f).sp,
            p.ink1,
        ))
        add(LineRun.Latin(
            dotsHeld(" · " + day.moon),
            line,
        ))
        // Only the first observance is shown; with none, its leading separator is left out as
        // well.
        val lead = day.observances.firstOrNull()
        if (lead != null) {
            add(LineRun.Latin(
                dotsHeld(" · "),
                line,
            ))
            // Festival titles use lotus ink, others ink1.
            add(LineRun.Latin(
                lead.title,
                t.nameSmall.span(if (lead.festival) p.lotus else p.ink1),
            ))
        }
    }
    // 50 percent corners give a pill shape
    val shape = RoundedCornerShape(50)
    MixedLine(
        runs = content,
        style = t.meta.style(p.ink1).copy(textAlign = TextAlign.Center),
        modifier = modifier
            .padding(horizontal = 12.dp)
            .background(
                color = p.paper.copy(alpha = 0.92f),
                shape = shape,
            )
            .border(0.5.dp, p.rule, shape)
            .padding(horizontal = 16.dp, vertical = 9.dp)
            .clearAndSetSemantics { },
    )
}

/**
 * Lunar day (1–30) nearest to the given angle in radians; each tithi
 * spans 12° (2π / 30 radians).
 */
internal fun lunarNear(angle: Double): Int {
    // The divisor is 2π / 30, one 12° tithi in radians.
    val turn = angle / MoonMath.TITHI
    // Kotlin's % keeps the dividend's sign, so negative angles leave 0 down to -29 here.
    val taken = turn.roundToInt() % 30
    // Maps 0 and negatives into 1–30: angle 0 gives 30, -0.21 rad rounds to -1 and gives 29, and
    // 2π rounds to 30 and gives 30.
    return if (taken <= 0) taken + 30 else taken
}

/** Number of tithis (12° arcs) between two angles in radians. */
internal fun tithis(from: Double, to: Double): Double =
    abs(to - from) / MoonMath.TITHI
