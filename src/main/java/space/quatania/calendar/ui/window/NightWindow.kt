/*
 * Draws an arch-shaped night window: a sky, a painted moon, a bottom caption and a top overlay,
 * all clipped to the arch and revealed from the top down by the unveil fraction, with an arch
 * frame stroked over them. NightWindow derives the geometry from its measured size and the text
 * scale, then passes each presence fraction to the layer it controls. ArchFrame strokes a rim, a
 * gold band and a festival lotus ring whose clip grows with a brocade fraction derived from the
 * unveil. GoldNumeral draws gold-filled text with a trimmed height and an optional white glint
 * sweep that runs when glint changes.
 */
package space.quatania.calendar.ui.window

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp

import space.quatania.calendar.core.EclipseVM
import space.quatania.calendar.moon.NightSky
import space.quatania.calendar.moon.PaintedMoon
import space.quatania.calendar.ui.design.Faces
import space.quatania.calendar.ui.design.Metric
import space.quatania.calendar.ui.design.Palette

@Composable
fun NightWindow(
    angle: Double,
    lunar: Int,
    eclipse: EclipseVM?,
    tier: WindowTier,
    style: NightWindowStyle,
    height: Dp,
    modifier: Modifier = Modifier,
    presence: MoonPresence = MoonPresence(),
    overlay: @Composable () -> Unit = {},
    caption: @Composable () -> Unit,
) {
    val fontScale = LocalDensity.current.fontScale
    // Text counts as large from a font scale of 1.6 upward, so 1.5 gives false; the flag only
    // feeds the geometry.
    val largeText = fontScale >= 1.6f

    BoxWithConstraints(modifier.fillMaxWidth().height(height)) {
        val windowWidth = maxWidth
        val windowHeight = maxHeight
        // The caption width is the full width minus a gutter on each side.
        val captionWidth = windowWidth - Metric.gutter * 2f
        // The geometry returns plain floats in dp units, which is why the code below appends .dp
        // to them.
        val geo = NightWindowGeometry.of(windowWidth.value, windowHeight.value, style, largeText)
        val density = LocalDensity.current
        // NightSky needs the moon centre in pixels, while PaintedMoon is placed by a dp offset, so
        // only this value goes through density.
        val centerPx = with(density) { Offset(geo.moonCenter.x.dp.toPx(), geo.moonCenter.y.dp.toPx()) }
        // Values outside 0 to 1 are clamped; at exactly 1 the draw block skips clipping entirely.
        val u = presence.unveil.coerceIn(0f, 1f)

        Box(
            Modifier
                .fillMaxSize()
                .clip(ArchShape())
                .drawWithContent {
                    // Reveal the window from the top down as it unveils.
                    if (u >= 1f) {
                        drawContent()
                    } else {
                        val c = drawContext
                        val savedSize = c.size
                        // The canvas is saved and the size restored in finally, so the reveal clip
                        // cannot leak to later drawing even if drawContent throws.
                        c.canvas.save()
                        try {
                            // Only the top u of the height is kept; for example, u = 0.25 on a box
                            // 400 px tall shows the top 100 px.
                            c.transform.clipRect(
                                0f, 0f, size.width, size.height * u,
                                ClipOp.Intersect,
                            )
                            drawContent()
                        } finally {
                            c.canvas.restore()
                            c.size = savedSize
                        }
                    }
                },
        ) {
            // The sky is dimmed only when the eclipse body is "solar"; a null eclipse or any other
            // body gives 0.
            NightSky(
                angle = angle,
                lunar = lunar,
                moonCenter = centerPx,
                moonDiameter = geo.moonDiameter.dp,
                solarDim = if (eclipse?.body == "solar") presence.eclipse else 0f,
                starReveal = presence.stars,
                modifier = Modifier.fillMaxSize(),
            )

            PaintedMoon(
                angle = angle,
                diameter = geo.moonDiameter.dp,
                eclipseBody = eclipse?.body,
                eclipseKind = eclipse?.kind,
                eclipseProgress = presence.eclipse,
                modifier = Modifier
                    .offset(
                        x = (geo.moonCenter.x - geo.moonDiameter / 2f).dp,
                        y = (geo.moonCenter.y - geo.moonDiameter / 2f).dp,
                    )
                    .graphicsLayer {
                        alpha = presence.moon
                        // ModulateAlpha applies the alpha to each draw call instead of rendering
                        // to an offscreen buffer first.
                        compositingStrategy = CompositingStrategy.ModulateAlpha
                    },
                haloBloom = presence.halo,
            )

            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .widthIn(max = captionWidth)
                    .paddingFromBaseline(bottom = geo.captionBaseline.dp),
                contentAlignment = Alignment.BottomCenter,
            ) {
                caption()
            }

            Box(Modifier.align(Alignment.TopCenter).padding(top = 14.dp)) {
                overlay()
            }
        }

        // The frame is drawn outside the arch and reveal clips, so rim and gold band always show
        // in full. The brocade fraction stays 0 until u passes 0.5, then rises linearly: u = 0.75
        // gives 0.5 and u = 1 gives 1.
        ArchFrame(
            tier = tier,
            modifier = Modifier.fillMaxSize(),
            brocade = ((u - 0.5f) / 0.5f).coerceIn(0f, 1f),
        )
    }
}

@Composable
fun ArchFrame(tier: WindowTier, modifier: Modifier = Modifier, brocade: Float = 1f) {
    val p = Palette.current
    Canvas(modifier.clearAndSetSemantics {}) {
        // The hairline is 1 dp when p.high is set and 0.5 dp otherwise, multiplied by density to
        // get pixels.
        val hair = (if (p.high) 1f else 0.5f) * density
        if (p.windowRim.alpha > 0f) {
            // The path is inset by half the stroke width so the whole stroke stays inside the
            // canvas bounds.
            drawPath(
                ArchShape.archPath(size, inset = hair / 2f),
                p.windowRim,
                style = Stroke(width = hair),
            )
        }
        if (tier != WindowTier.Ordinary) {
            // When p.high is set, the gradient has two identical stops, so the gold band is one
            // solid colour.
            drawPath(
                ArchShape.archPath(size, inset = 4f * density),
                if (p.high) Brush.linearGradient(listOf(p.goldOnLapis, p.goldOnLapis))
                else goldBrush(p.goldStops, size),
                style = Stroke(width = density * 0.75f),
            )
        }
        // The lotus ring is drawn only for the Festival tier and only once brocade is above 0.
        if (tier == WindowTier.Festival && brocade > 0f) {
            val lotusWidth = (if (p.high) 1.5f else 1f) * density
            val band = 6f * density
            val c = drawContext
            val savedSize = c.size
            c.canvas.save()
            try {
                // The lotus ring grows downward with the brocade fraction.
                c.transform.clipRect(
                    -band, -band,
                    size.width + band,
                    size.height * brocade + band,
                    ClipOp.Intersect,
                )
                drawPath(
                    ArchShape.archPath(size, inset = -3f * density),
                    p.lotus,
                    style = Stroke(width = lotusWidth),
                )
            } finally {
                c.canvas.restore()
                c.size = savedSize
            }
        }
    }
}

/**
 * The gradient runs diagonally from the top-left to the bottom-right of the given size, with the
 * stops spread as varargs.
 */
fun goldBrush(stops: List<Pair<Float, Color>>, size: Size) =
    Brush.linearGradient(colorStops = *stops.toTypedArray(), start = Offset.Zero, end = Offset(size.width, size.height))

@Composable
fun GoldNumeral(
    text: String,
    fontSize: Float,
    modifier: Modifier = Modifier,
    glint: Int = 0,
) {
    val p = Palette.current
    val gold =
        if (p.high) Brush.linearGradient(listOf(p.goldOnLapis, p.goldOnLapis))
        else Brush.linearGradient(colorStops = *p.goldStops.toTypedArray())

    // The sweep starts at -1, below the -0.5 draw threshold, so no glint is drawn until an
    // animation runs.
    val sweep = remember { Animatable(-1f) }
    // This effect restarts each time glint changes, cancelling any running sweep. It does nothing
    // when glint is 0 or p.high is set. Otherwise it jumps to -0.4, animates to 1.4 over 1100 ms,
    // then snaps back to -1 to hide the glint.
    LaunchedEffect(glint) {
        if (glint > 0 && !p.high) {
            sweep.snapTo(-0.4f)
            sweep.animateTo(1.4f, animationSpec = tween(1100))
            sweep.snapTo(-1f)
        }
    }
    // Reading the value during composition makes the text recompose on every animation frame.
    val sweepX = sweep.value

    BasicText(
        text = text,
        modifier = modifier
            // Trim the measured height to a quarter em below the baseline.
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                val typographic = placeable[FirstBaseline]
                if (typographic == AlignmentLine.Unspecified) {
                    layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                } else {
                    // The height is cut to the baseline plus a quarter em, but never more than the
                    // measured height; with a 48 px baseline and a 10 px quarter em, the result is
                    // 58 px.
                    val headHeight = minOf(placeable.height, (fontSize * 0.25f).sp.roundToPx() + typographic)
                    // Both baselines report the first baseline, so parents aligning by either one
                    // line up the same way.
                    layout(
                        placeable.width,
                        headHeight,
                        mapOf(FirstBaseline to typographic, LastBaseline to typographic),
                    ) {
                        placeable.place(0, 0)
                    }
                }
            }
            .clearAndSetSemantics {}
            .graphicsLayer {
                // Offscreen compositing lets SrcAtop blend only over pixels the glyphs drew,
                // confining the glint to the text.
                compositingStrategy = CompositingStrategy.Offscreen
            }
            .drawWithContent {
                drawContent()
                // The highlight band is centred at sweepX times the width and spans 0.35 widths
                // each way. At -0.4 it covers -0.75 to -0.05 widths, and at 1.4 it covers 1.05 to
                // 1.75 widths, so it enters and leaves off the text.
                if (sweepX > -0.5f) {
                    drawRect(
                        brush = Brush.linearGradient(
                            0f to Color.Transparent,
                            0.5f to Color.White.copy(alpha = 0.75f),
                            1f to Color.Transparent,
                            start = Offset(size.width * (sweepX - 0.35f), 0f),
                            end = Offset(size.width * (sweepX + 0.35f), size.height),
                        ),
                        blendMode = BlendMode.SrcAtop,
                    )
                }
            },
        style = TextStyle(
            brush = gold,
            fontSize = fontSize.sp,
            fontFamily = Faces.tibetan,
        ),
    )
}
