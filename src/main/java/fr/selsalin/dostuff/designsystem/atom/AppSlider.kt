package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Continuous-value slider drawn straight into a [Canvas], with an optional threshold band that overlaps
 * the track.
 *
 * Geometry comes from the theme's slider tokens and colours from [AppTheme.colors]. The value can be
 * changed by pointer tap, pointer drag and keyboard (←/↓ and →/↑ step, Home/End jump); all three report a
 * clamped 0..1 fraction through [onFractionChange]. A `contentDescription` can be given for screen readers.
 * While focused, the thumb shows a halo.
 *
 * @param fraction current value in 0..1 (track position of the thumb).
 * @param onFractionChange reports a clamped 0..1 fraction from drag, tap, or keyboard — wire to your state.
 * @param thresholdFraction where the optional variable-fail threshold band ends (0 = none).
 * @param stepFraction keyboard increment per arrow-key press, in 0..1 track units (default 2.5%).
 * @param onDraggingChange fires `true` on drag-start, `false` on drag-end/cancel.
 * @param activeColor the fill for the "on" part of the track + thumb stroke (defaults to the theme accent).
 */
@Composable
fun AppSlider(
    fraction: Float,
    onFractionChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    thresholdFraction: Float = 0f,
    enabled: Boolean = true,
    stepFraction: Float = 0.025f,
    contentDescription: String? = null,
    activeColor: Color = AppTheme.colors.accent,
    onDraggingChange: (Boolean) -> Unit = {},
) {
    val colors = AppTheme.colors
    val tokens = AppTheme.slider
    val interaction = remember { MutableInteractionSource() }
    val isFocused by interaction.collectIsFocusedAsState()
    // Latest values read inside the long-lived gesture and key handlers.
    val currentFraction by rememberUpdatedState(fraction)
    val latestOnChange by rememberUpdatedState(onFractionChange)
    val latestOnDraggingChange by rememberUpdatedState(onDraggingChange)

    // The fraction the drag is currently holding at — set on drag-start and nudged by each drag delta.
    // A 1-element FloatArray box so the gesture lambdas can update it.
    val holdFraction = remember { FloatArray(1) }

    // When disabled, none of the tap, drag, focus or key modifiers are added, so the slider takes
    // no input and cannot be focused. Semantics still apply.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(tokens.touchHeight) // accessible touch target; the visual track is a bit slimmer inside it
            .thenIfEnabled(enabled) { it.pointerHoverIcon(PointerIcon.Hand) } // hand cursor over the hit area
            .thenIfEnabled(enabled) { m ->
                // Tap anywhere on the track to place the thumb there.
                m.pointerInput(Unit) {
                    // pointerInput(Unit) is never relaunched, so this handler reads the callback
                    // through latestOnChange; calling onFractionChange directly would keep
                    // invoking the first one passed in.
                    detectTapGestures(onTap = { offset ->
                        latestOnChange(fractionOf(offset.x, size.width.toFloat()))
                    })
                }
            }
            .thenIfEnabled(enabled) { m ->
                // The drag starts at the touch point, then moves the held fraction by each horizontal delta.
                m.pointerInput(Unit) {
                    // The drag works from its own holdFraction instead of the fraction passed in,
                    // so each delta builds on the last value it reported, even before the caller's
                    // new fraction comes back.
                    detectDragGestures(
                        onDragStart = { offset ->
                            holdFraction[0] = fractionOf(offset.x, size.width.toFloat())
                            latestOnDraggingChange(true)
                        },
                        onDragEnd = { latestOnDraggingChange(false) },
                        onDragCancel = { latestOnDraggingChange(false) },
                        onDrag = { change, drag ->
                            change.consume()
                            holdFraction[0] = (holdFraction[0] + drag.x / size.width).coerceIn(0f, 1f)
                            latestOnChange(holdFraction[0])
                        },
                    )
                }
            }
            .thenIfEnabled(enabled) {
                it.focusable(interactionSource = interaction)
            }
            .thenIfEnabled(enabled) {
                it.onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Keys fall back to the caller's fraction, not holdFraction. Returning false
                    // for other keys leaves them unconsumed, so Tab and similar keys can still
                    // reach other handlers.
                    val next = when (event.key) {
                        Key.DirectionRight, Key.DirectionUp -> currentFraction + stepFraction
                        Key.DirectionLeft, Key.DirectionDown -> currentFraction - stepFraction
                        Key.MoveHome -> 0f
                        Key.MoveEnd -> 1f
                        else -> return@onKeyEvent false
                    }
                    // Steps can overshoot the range; for example, 0.99 + 0.025 = 1.015 is clamped
                    // to 1.0.
                    latestOnChange(next.coerceIn(0f, 1f))
                    // Returning true consumes the key.
                    true
                }
            }
            .semantics { contentDescription?.let { this.contentDescription = it } },
    ) {
        val trackHeight = tokens.trackHeight.toPx()
        val thumbRadius = tokens.thumbDiameter.toPx() / 2f
        // The thumb centre travels between one radius in from each edge, so the whole thumb stays inside
        // the canvas.
        val travel = size.width - tokens.thumbDiameter.toPx()
        val trackY = (size.height - trackHeight) / 2f
        // The value is clamped again for drawing, so an out-of-range fraction from the caller
        // still draws inside the track.
        val at = fraction.coerceIn(0f, 1f)

        // Variable-fail threshold band: a taller warning-tone zone from the start of the track up to the
        // threshold, drawn first so the track + thumb sit on top.
        if (thresholdFraction > 0f) {
            // The band is 2.4 times the track height and centred on it; a 4 px track gives a 9.6
            // px band. Its end scales with the full width, not with travel.
            val bandHeight = trackHeight * 2.4f
            val bandY = (size.height - bandHeight) / 2f
            val bandColor = if (enabled) colors.warningMuted else colors.surfaceVariant
            drawTrack(bandY, bandHeight, bandColor, start = 0f, end = size.width * thresholdFraction.coerceIn(0f, 1f))
        }

        // The full inactive track, then the active fill up to the thumb centre.
        drawTrack(trackY, trackHeight, colors.surfaceVariant, start = 0f, end = size.width)
        // The fill ends at the thumb centre. With a 300 px width, a 20 px thumb and at = 0.5,
        // travel is 280 and the end is 10 + 140 = 150 px.
        drawTrack(trackY, trackHeight, if (enabled) activeColor else colors.contentSubtle, start = 0f, end = thumbRadius + travel * at)

        // The thumb — a surface-filled circle with a coloured ring, plus a halo while focused.
        val thumbCenter = Offset(thumbRadius + travel * at, size.height / 2f)
        // The halo is drawn before the thumb, so only a focusRingWidth rim shows outside it.
        if (isFocused) {
            drawCircle(color = colors.focusRing, radius = thumbRadius + tokens.focusRingWidth.toPx(), center = thumbCenter)
        }
        drawCircle(
            color = if (enabled) colors.surfaceElevated else colors.surfaceVariant,
            radius = thumbRadius,
            center = thumbCenter,
        )
        // A stroke is centred on its radius, so the radius is inset by half the border width. This
        // keeps the ring's outer edge at thumbRadius.
        drawCircle(
            color = if (enabled) activeColor else colors.contentSubtle,
            radius = thumbRadius - tokens.thumbBorderWidth.toPx() / 2f,
            center = thumbCenter,
            style = Stroke(width = tokens.thumbBorderWidth.toPx()),
        )
    }
}

/** Draws one capped track segment from [start] to [end] along the row — a [height]-tall rounded bar. */
private fun DrawScope.drawTrack(y: Float, height: Float, color: Color, start: Float, end: Float) {
    // Empty or reversed segments are skipped instead of drawing a zero or negative size.
    if (end <= start) return
    drawRoundRect(
        color = color,
        topLeft = Offset(start, y),
        size = Size(end - start, height),
        cornerRadius = CornerRadius(height / 2f, height / 2f),
    )
}

/** Clamped 0..1 track fraction for a touch at canvas-x [x] over [width] px; returns 0 on a zero-width canvas. */
private fun fractionOf(x: Float, width: Float): Float =
    if (width <= 0f) 0f else (x / width).coerceIn(0f, 1f)

/** Applies [block] only when [enabled]. */
private fun Modifier.thenIfEnabled(enabled: Boolean, block: (Modifier) -> Modifier): Modifier =
    if (enabled) block(this) else this
