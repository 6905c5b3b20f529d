package space.quatania.calendar.ui.today

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import space.quatania.calendar.core.TodayVM
import space.quatania.calendar.moon.MoonFirstPaint
import space.quatania.calendar.moon.MoonMath
import space.quatania.calendar.ui.design.Haptic
import space.quatania.calendar.ui.design.Haptics
import space.quatania.calendar.ui.design.Motion
import kotlin.math.PI
import kotlin.math.abs

/**
 * Staging for the today face: the sweep, the fades and reveals, the
 * haptic greeting, and the dedup memory of what has already been shown.
 * A re-emit of the day already shown is inert, and the last-seen angle
 * persists so the next new day starts the sweep from where it last rested.
 */
class TodayStage(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("fb", Context.MODE_PRIVATE)

    /** Where the face is, moving: the sweep drives this between the
     *  last-seen angle and the new true one, or rests at the true angle. */
    val angle = Animatable(0f)
    /** Moon visibility: hidden and then faded in on a fade arrival. */
    val moon = Animatable(1f)
    /** The full moon's halo bloom. */
    val halo = Animatable(1f)
    /** The new moon's stars, faded in once per new-moon day. */
    val stars = Animatable(1f)
    /** The festival unveil, played once per festival day. */
    val unveil = Animatable(1f)
    /** An eclipse's shadow, played after the arrival's sweep or fade. */
    val eclipse = Animatable(1f)
    /** The practice rule, drawn in on a practice day. */
    val rule = Animatable(1f)
    /** The practice titles, settling a moment after the rule starts. */
    val titles = Animatable(1f)
    /** Bumped each time the practice reveal plays — read with [rule]. */
    var glint by mutableStateOf(0); private set

    /** True while the angle is sweeping to its resting place. */
    var sweeping by mutableStateOf(false); private set

    /** The iso last presented; a re-emit of the same day is ignored. */
    var shownIso: String? by mutableStateOf(null); private set

    /**
     * Deliver one emission's moments: sweep the moon from the last-seen
     * angle to today's, or fade it in, then play the day's reveals
     * (festival unveil, eclipse, practice, full-moon halo, new-moon stars),
     * each at most once per day, with a greeting haptic. Does nothing when
     * the day is already shown.
     */
    suspend fun present(vm: TodayVM, arrival: Arrival, still: Boolean, haptics: Haptics) = coroutineScope {
        if (vm.iso == shownIso) return@coroutineScope
        val trueAngle = MoonMath.angle(vm.lunar)
        // Only the first presentation in this instance reads the persisted angle; later ones start
        // from wherever the animated angle now stands. Null means no angle was ever stored.
        val before = if (shownIso == null) lastSeenAngle() else angle.value.toDouble()
        // Set before the first suspension, so a re-emit that arrives while this call is still
        // animating returns at once.
        shownIso = vm.iso

        val practiceMoment = vm.observances.isNotEmpty()
        val festivalMoment = vm.observances.any { it.festival }
        // The && short-circuits, so a marker is written only when the day really has that moment.
        // Each claim writes its marker as it succeeds.
        val unveilMoment = festivalMoment && claim("festivalUnveil", vm.iso)
        val eclipseMoment = vm.eclipse != null && claim("eclipse", vm.iso)
        val ceremonyMoment = practiceMoment && claim("practiceReveal", vm.iso)
        val haloMoment = vm.lunar == 15 && claim("fullMoonBloom", vm.iso)
        val newMoonMoment = vm.lunar == 30 && claim("newMoonStars", vm.iso)
        // Stored before anything animates, so an interrupted sweep still leaves the next start at
        // today's true angle.
        markSeen(trueAngle)

        // Where the moon comes to rest: the true angle, reached going
        // forward from before; a difference of almost nothing or almost a
        // full turn rests at the true angle directly.
        val restAngle = if (before != null)
            // The angle stays unwrapped so the sweep always runs forward. For example, with before
            // = 6.2 and trueAngle = 0.1, the remainder is about 0.183, so the moon rests at about
            // 6.383 rather than winding back.
            MoonMath.positiveRemainder(trueAngle - before, 2 * PI).let { if (it < 0.001 || it > 2 * PI - 0.001) trueAngle else before + it }
        else trueAngle
        val travelledTithis = if (before != null) tithis(before, restAngle) else 0.0
        val sweep = !unveilMoment && travelledTithis > 0.01 && !still
        // A reduced-motion day that would have swept fades in instead. A plain midnight arrival
        // with no travel snaps and does not fade.
        val fade = !unveilMoment && !sweep &&
            (arrival != Arrival.Midnight || still && travelledTithis > 0.01)
        // Seat every layer before the animations start.
        angle.snapTo((if (sweep) before ?: trueAngle else restAngle).toFloat())
        sweeping = sweep
        moon.snapTo(if (fade) 0f else 1f)
        // When [still] is set, every reveal layer is seated at its end state and never animates.
        halo.snapTo(if (haloMoment && !still) 0f else 1f)
        stars.snapTo(if (newMoonMoment && !still) 0f else 1f)
        unveil.snapTo(if (unveilMoment && !still) 0f else 1f)
        eclipse.snapTo(if (eclipseMoment && !still) 0f else 1f)
        rule.snapTo(if (ceremonyMoment && !still) 0f else 1f)
        titles.snapTo(if (ceremonyMoment && !still) 0f else 1f)
        val bell = when {
            arrival == Arrival.Midnight -> null
            // no tithi travelled: nothing to sound
            travelledTithis <= 0.01 -> null
            (festivalMoment || vm.eclipse != null) && !unveilMoment && !eclipseMoment -> Haptic.GreatBell
            practiceMoment -> Haptic.Bell
            else -> Haptic.Settle
        }

        // A short hush before anything moves.
        delay(50)

        // While sweeping, wait (at most 1.5 s) until the moon painter
        // reports the seated starting angle.
        if (sweep) {
            // The Float round-trip is why a 1e-4 tolerance is used. On timeout the sweep starts
            // anyway.
            val seated = angle.value.toDouble()
            withTimeoutOrNull(1500) {
                MoonFirstPaint.angle.first { it != null && abs(it - seated) < 1e-4 }
            }
        }

        // These are children of coroutineScope, so present returns only after every launched
        // animation has finished.
        launch {
            if (unveilMoment && !still) {
                // the festival unveil takes the place of the sweep and greeting
                unveil.animateTo(1f, tween(1600, easing = Motion.unveil))
                haptics.play(Haptic.GreatBell)
            } else {
                if (sweep) {
                    angle.animateTo(restAngle.toFloat(), tween(Motion.lunationMillis(travelledTithis), easing = Motion.lunation))
                    sweeping = false
                } else if (fade) {
                    moon.animateTo(1f, if (still) Motion.fade() else tween(350))
                }
                // then the greeting haptic, if any
                bell?.let { haptics.play(it) }
            }
            // This runs in the same coroutine, so the shadow waits for the unveil, sweep or fade
            // ahead of it.
            if (eclipseMoment && !still) {
                // the eclipse shadow forms afterwards; a lunar one takes longer
                val millis = if (vm.eclipse?.body == "lunar") 2400 else 1600
                eclipse.animateTo(1f, tween(millis, easing = Motion.umbra))
                haptics.play(Haptic.GreatBell)
            }
        }
        // Practice reveal: the rule draws in, the titles settle after a
        // short delay, and the glint counter advances.
        if (ceremonyMoment && !still) {
            launch { rule.animateTo(1f, tween(900)) }
            launch { delay(300); titles.animateTo(1f, Motion.quiet()) }
            // This is bumped as the reveal starts, not when it ends.
            glint++
        }
        if (haloMoment && !still) {
            launch { halo.animateTo(1f, tween(900)) }
        }
        if (newMoonMoment && !still) {
            launch { stars.animateTo(1f, tween(1500)) }
        }
    }

    /**
     * Hide the moon, pause briefly, then fade it in; [still] uses the
     * reduced-motion fade.
     */
    suspend fun fadeMoonIn(still: Boolean) {
        moon.snapTo(0f)
        delay(50)
        moon.animateTo(1f, if (still) Motion.fade() else tween(350))
    }

    // Dedup memory: one marker per moment key holding the presented iso,
    // so each moment plays at most once per day, across process death.
    private fun claim(moment: String, iso: String): Boolean {
        val key = "fb.moment.$moment"
        // The marker is written before the moment plays, so a moment cut short is not replayed
        // that day.
        if (prefs.getString(key, null) == iso) return false
        prefs.edit().putString(key, iso).apply()
        return true
    }
    private fun lastSeenAngle(): Double? =
        if (prefs.contains(KEY_ANGLE)) prefs.getFloat(KEY_ANGLE, 0f).toDouble() else null
    private fun markSeen(angle: Double) {
        prefs.edit().putFloat(KEY_ANGLE, angle.toFloat()).apply()
    }

    /** How the today face was reached. */
    enum class Arrival { Launch, Foreground, Midnight }

    private companion object {
        const val KEY_ANGLE = "fb.lastSeenAngle"
    }
}
