package fr.selsalin.dostuff.designsystem.foundation

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import kotlin.math.min

/**
 * Gradient "veils" faded over the start and end edges of a scrollable container so content is
 * not clipped abruptly when there's more to scroll in that direction. Each veil is a band going
 * from [color] at the edge to transparent toward the interior, and is shown only while that
 * direction can still scroll.
 *
 * Each overload implements the behavior for one family of components:
 * - [ScrollState]     → any plain scrollable (Column, Row, BoxWithConstraints, …) via
 *   `rememberScrollState()` (Vertically/Horizontally).
 * - [LazyListState]   → LazyColumn / LazyRow via `rememberLazyListState()`.
 * - [LazyGridState]   → LazyVerticalGrid / LazyHorizontalGrid via `rememberLazyGridState()`.
 *
 * Visibility is derived from the state via `canScrollBackward` / `canScrollForward`, with a
 * Normal fade.
 */
@Composable
fun Modifier.scrollVeil(
    scrollState: ScrollState,
    orientation: Orientation = Orientation.Vertical,
    color: Color = AppTheme.colors.scrollVeil,
): Modifier = scrollVeilImpl(state = scrollState, orientation = orientation, color = color)

/** Veil for a LazyColumn (vertical) or LazyRow (horizontal). */
@Composable
fun Modifier.scrollVeil(
    listState: LazyListState,
    orientation: Orientation = Orientation.Vertical,
    color: Color = AppTheme.colors.scrollVeil,
): Modifier = scrollVeilImpl(state = listState, orientation = orientation, color = color)

/** Veil for a LazyVerticalGrid (vertical) or LazyHorizontalGrid (horizontal). */
@Composable
fun Modifier.scrollVeil(
    gridState: LazyGridState,
    orientation: Orientation = Orientation.Vertical,
    color: Color = AppTheme.colors.scrollVeil,
): Modifier = scrollVeilImpl(state = gridState, orientation = orientation, color = color)

/**
 * Generic implementation, driven by a [ScrollableState]: uses `canScrollBackward` /
 * `canScrollForward`, animates the alpha over [AppTheme.motion.normalMillis], and draws bands
 * of [VeilThickness] through a gradient scaled to the container dimensions.
 */
@Composable
private fun Modifier.scrollVeilImpl(state: ScrollableState, orientation: Orientation, color: Color): Modifier {
    // derivedStateOf recomposes only when the boolean flips, not on every scroll frame. Keying on
    // state rebuilds it if a different state instance is passed.
    val canScrollBackward by remember(state) { derivedStateOf { state.canScrollBackward } }
    val canScrollForward by remember(state) { derivedStateOf { state.canScrollForward } }

    val duration = AppTheme.motion.normalMillis
    // The animated State objects, not their values, are handed to the draw lambda. Alpha changes
    // are then read only at draw time and trigger a redraw, not a recomposition.
    val startAlpha = animateFloatAsState(
        targetValue = if (canScrollBackward) 1f else 0f,
        animationSpec = tween(duration),
        label = "scrollVeilStart",
    )
    val endAlpha = animateFloatAsState(
        targetValue = if (canScrollForward) 1f else 0f,
        animationSpec = tween(duration),
        label = "scrollVeilEnd",
    )

    val density = LocalDensity.current
    // This is converted with the density current at composition, so it follows density changes on
    // recomposition.
    val thicknessPx = with(density) { VeilThickness.toPx() }

    return drawWithContent {
        // Content is drawn first so the veils paint over it.
        drawContent()
        drawVeilBands(orientation, color, thicknessPx, startAlpha, endAlpha)
    }
}

/**
 * Draws both veils (start then end), each faded independently based on its current alpha.
 */
private fun DrawScope.drawVeilBands(
    orientation: Orientation,
    color: Color,
    thicknessPx: Float,
    startAlpha: State<Float>,
    endAlpha: State<Float>,
) {
    val extent = if (orientation == Orientation.Vertical) size.height else size.width
    // The band is capped at the container's length on the scroll axis. For example, a 20px-tall
    // list with a 28dp veil gets 20px bands, each covering the whole container.
    val band = min(thicknessPx, extent)
    // A zero-sized container draws no veil.
    if (band <= 0f) return

    val startOpacity = startAlpha.value
    // A fully faded veil is skipped instead of drawing a transparent rect.
    if (startOpacity > 0f) drawVeilBand(orientation, color, band, startOpacity, atStart = true)
    val endOpacity = endAlpha.value
    if (endOpacity > 0f) drawVeilBand(orientation, color, band, endOpacity, atStart = false)
}

/**
 * Draws a single veil, [band] wide, fading from [color] (at the content edge) to transparent
 * in the band interior. The gradient scales to the actual container dimensions.
 */
private fun DrawScope.drawVeilBand(
    orientation: Orientation,
    color: Color,
    band: Float,
    alpha: Float,
    atStart: Boolean,
) {
    val isVertical = orientation == Orientation.Vertical
    val crossExtent = if (isVertical) size.height else size.width
    // The end band sits flush against the far edge. For example, with a height of 500 and a band
    // of 70, it spans 430 to 500.
    val offset = if (atStart) 0f else crossExtent - band
    val edgeOpaque = color // [color] at the edge, transparent toward the interior
    // The color order is reversed for the end band so the opaque side always touches the container
    // edge.
    val colors = if (atStart) listOf(edgeOpaque, Color.Transparent) else listOf(Color.Transparent, edgeOpaque)
    val brush = if (isVertical) {
        Brush.verticalGradient(colors, startY = offset, endY = offset + band)
    } else {
        Brush.horizontalGradient(colors, startX = offset, endX = offset + band)
    }
    // The band fills the whole width across the scroll axis.
    val topLeft = if (isVertical) Offset(0f, offset) else Offset(offset, 0f)
    val bandSize = if (isVertical) Size(size.width, band) else Size(band, size.height)
    drawRect(brush = brush, topLeft = topLeft, size = bandSize, alpha = alpha)
}

/** Band thickness of each veil. */
private val VeilThickness = 28.dp
