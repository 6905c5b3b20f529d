package space.quatania.calendar.moon

import android.content.Context
import android.util.LruCache
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.roundToInt

/** Recently painted rasters, keyed by everything that changes the bitmap. */
private val rasterCache = LruCache<RasterKey, Raster>(4)

/**
 * The moon that is PAINTED: a bitmap of the albedo map rendered by [MoonRaster.render] for the
 * given phase angle, libration and eclipse, drawn centred in a [diameter]-sized slot over a
 * soft halo.
 *
 * Paints run on the default dispatcher and are cached per [RasterKey]; until the wanted raster is
 * ready, the last painted one is drawn.
 */
@Composable
fun PaintedMoon(
  angle: Double,
  diameter: Dp,
  eclipseBody: String?,
  eclipseKind: String?,
  eclipseProgress: Float,
  libration: Offset = Offset.Zero,
  modifier: Modifier = Modifier,
  haloBloom: Float = 1f
) {
  val context = LocalContext.current.applicationContext
  // Part of the key, so a theme change repaints the disc with the matching moonglow.
  val dark = isSystemInDarkTheme()
  val eclipse = MoonRaster.eclipse(eclipseBody, eclipseKind)

  // Bake at the actual drawn pixel size (`diameter × density`), widened by the eclipse box factor.
  val diameterPx = with(LocalDensity.current) { diameter.roundToPx() }
  val box = MoonRaster.boxFactor(eclipse)
  val key =
    RasterKey(
      angle = angle,
      librationX = libration.x,
      librationY = libration.y,
      eclipse = eclipse,
      progress = eclipseProgress,
      pixels = rasterPixels(diameterPx, box),
      dark = dark
    )

  // Holds the wanted key fresh for the running effect without restarting it on every change.
  val wantedKey = rememberUpdatedState(key)

  // The last raster that finished painting.
  var painted by remember { mutableStateOf<Raster?>(null) }

  // Keyed only on the application context, so one collector lives for the composable's lifetime
  // and each new key arrives through the snapshot flow instead of restarting it.
  LaunchedEffect(context) {
    // `conflate()`: while a paint is running, only the newest wanted key is kept for the next one.
    snapshotFlow { wantedKey.value }
      .conflate()
      .collect { next ->
        val art =
          rasterCache.get(next)
            ?: withContext(Dispatchers.Default) { paint(context, next) }?.also {
              // Only cache a raster that is still wanted.
              if (wantedKey.value == next) rasterCache.put(next, it)
            }
        // A failed render keeps the previous raster on screen.
        if (art != null) {
          painted = art
          MoonFirstPaint.angle.value = next.angle
        }
      }
  }

  // The cached raster for the current key, falling back to the last painted one while drawing.
  val raster = rasterCache.get(key)
  // The halo follows the lit fraction, dimmed during a lunar eclipse.
  val litFraction = MoonMath.litFraction(angle)
  // Example: half lit under a total lunar eclipse at full progress gives 0.5 × 0.15 = 0.075.
  val brightness = litFraction * haloScale(eclipse, eclipseProgress)
  val halo = haloBloom.coerceIn(0f, 1f) * brightness

  Spacer(
    modifier
      .size(diameter)
      .drawBehind {
        // The halo goes first so the disc is drawn over it.
        drawHalo(halo)
        (raster ?: painted)?.let { drawRaster(it) }
      }
  )
}

/** The halo's brightness factor under a lunar eclipse, falling linearly with its progress. */
private fun haloScale(eclipse: MoonRaster.Eclipse?, progress: Float): Double {
  // Progress outside 0..1 is clamped, so the factor never drops below its fully eclipsed value.
  val t = progress.coerceIn(0f, 1f).toDouble()
  return when (eclipse) {
    MoonRaster.Eclipse.LUNAR_TOTAL -> 1.0 - t * 0.85
    MoonRaster.Eclipse.LUNAR_PARTIAL -> 1.0 - t * 0.45
    MoonRaster.Eclipse.LUNAR_PENUMBRAL -> 1.0 - t * 0.12
    else -> 1.0
  }
}

/** The raster's pixel size: the drawn side times the box factor, ceil'd, +1 to keep it centred on whole pixels. */
private fun rasterPixels(side: Int, box: Double): Int {
  if (side <= 0) return 0
  // The small epsilon keeps a product that lands a hair above a whole number from rounding up a
  // pixel. Example: side 100, box 1.25 gives 125; the odd difference 25 becomes 126, leaving 13
  // whole pixels on each side.
  val needed = ceil(side * box - 1e-9).toInt()
  return if ((needed - side) % 2 != 0) needed + 1 else needed
}

/** Paint one [RasterKey]'s bitmap; null when the renderer yields none. */
private suspend fun paint(context: Context, key: RasterKey): Raster? {
  val albedo = MoonAlbedo.bundled(context)
  val glow = MoonColors.moonglowRgb(MoonMath.litFraction(key.angle), key.dark)
  val scene =
    MoonRaster.Scene(
      angle = key.angle,
      librationX = key.librationX.toDouble(),
      librationY = key.librationY.toDouble(),
      eclipse = key.eclipse,
      progress = key.progress.toDouble()
    )
  val bitmap = MoonRaster.render(scene, key.pixels, glow, albedo) ?: return null
  // Start the upload before the bitmap is first drawn.
  bitmap.prepareToDraw()
  return Raster(
    image = bitmap.asImageBitmap(),
    pixels = key.pixels,
    box = MoonRaster.boxFactor(key.eclipse)
  )
}

/**
 * Draws the raster centred in the slot. At its baked size it is drawn as is; otherwise it is scaled
 * to the slot's raster size with [FilterQuality.High].
 */
private fun DrawScope.drawRaster(art: Raster) {
  // Rounded the same way as the baked size, so an unchanged slot matches the cached raster and
  // skips scaling.
  val side = size.minDimension.roundToInt()
  val dim = rasterPixels(side, art.box)
  if (dim <= 0) return
  val image = art.image
  val offset = Offset((size.width - dim) / 2f, (size.height - dim) / 2f)
  // At the baked size the image is drawn unscaled; the even margin from rasterPixels puts the
  // offset on whole pixels when the slot is square.
  if (art.pixels == dim) {
    drawImage(image, topLeft = offset)
  } else {
    drawImage(
      image,
      dstOffset = IntOffset(offset.x.roundToInt(), offset.y.roundToInt()),
      dstSize = IntSize(dim, dim),
      filterQuality = FilterQuality.High
    )
  }
}

/** A radial glow from the disc's rim out to 1.9 times its radius. */
private fun DrawScope.drawHalo(brightness: Double) {
  // A near-zero halo is skipped rather than drawn as an invisible gradient.
  if (brightness <= 0.001) return
  val rim = size.minDimension / 2f
  val reach = rim * MoonRaster.HALO_REACH.toFloat()
  val stops =
    Array(STOP_COUNT) { step ->
      if (step == 0) {
        // Hold the rim brightness from the centre out to the rim.
        0f to conch(MoonRaster.haloAlpha(1.0, brightness))
      } else {
        val i = step - 1
        // With 14 stops, i runs 0..12 and radius steps evenly from the rim to the reach, while s
        // steps from 1.0 to 1.9 in twelfths.
        val radius = (reach - rim) * i / (STOP_COUNT - 2) + rim
        val s = 1.0 + (MoonRaster.HALO_REACH - 1.0) * i / (STOP_COUNT - 2)
        radius / reach to conch(MoonRaster.haloAlpha(s, brightness))
      }
    }
  val falloff =
    Brush.radialGradient(
      *stops,
      center = center,
      radius = reach
    )
  drawCircle(brush = falloff, radius = reach, center = center)
}

/** The halo's warm white at the given alpha. */
private fun conch(alpha: Double): Color =
  MoonColors.color(MoonColors.CONCH, alpha.toFloat().coerceIn(0f, 1f))

/** Gradient stops of the halo: one at the centre, then evenly spaced from the rim to its reach. */
private const val STOP_COUNT = 14
