/*
 * Draws a labelled horizontal bar that highlights a band between two fractions of its width, with
 * an optional reference tick and the formatted value at the end. Inputs are clamped to 0..1 and
 * animated with the theme's normal duration. The Canvas then paints the track, the band and the
 * marker in that order, so each shape covers the one before it. The tone only chooses the band
 * colour from the theme.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * The row is taller than the bar, and the bar is centred vertically inside it.
 */
private val RowHeight = 22.dp
private val BarHeight = 8.dp
private val IconSize = 16.dp

/**
 * This keeps an empty range visible as a small pill instead of drawing nothing.
 */
private val MinimumBand = 3.dp
private val MarkerWidth = 2.dp

@Composable
fun ValueBar(
    label: String,
    formattedValue: String,
    start: Float,
    end: Float,
    modifier: Modifier = Modifier,
    marker: Float? = null,
    tone: ValueBarTone = ValueBarTone.Accent,
    iconBytes: ByteArray? = null,
    labelWidth: Dp = Dp.Unspecified,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    val motion = AppTheme.motion

    // Clamp to the 0..1 range, keeping end at or after start; each value animates on its own.
    val safeStart = start.coerceIn(0f, 1f)
    // Clamping end from safeStart turns an inverted range into an empty band: start 0.6 and end
    // 0.4 give 0.6..0.6.
    val safeEnd = end.coerceIn(safeStart, 1f)
    val animatedStart by animateFloatAsState(
        targetValue = safeStart,
        animationSpec = tween(motion.normalMillis),
        label = "ValueBarStart",
    )
    val animatedEnd by animateFloatAsState(
        targetValue = safeEnd,
        animationSpec = tween(motion.normalMillis),
        label = "ValueBarEnd",
    )
    // While marker is null the target is 0, so a marker that appears later slides in from the left
    // edge.
    val animatedMarker by animateFloatAsState(
        targetValue = marker?.coerceIn(0f, 1f) ?: 0f,
        animationSpec = tween(motion.normalMillis),
        label = "ValueBarMarker",
    )

    val bandColor = when (tone) {
        ValueBarTone.Neutral -> colors.contentMuted
        ValueBarTone.Accent -> colors.accent
        ValueBarTone.Warning -> colors.warning
        ValueBarTone.Over -> colors.danger
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RowHeight),
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconBytes != null) {
            AppGameImage(iconBytes, null, IconSize)
        }
        AppText(
            text = label,
            style = AppTheme.typography.bodySmall,
            color = colors.contentMuted,
            modifier = if (labelWidth.isSpecified) Modifier.width(labelWidth) else Modifier,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Canvas(
            modifier = Modifier
                .weight(1f)
                .height(BarHeight),
        ) {
            // A radius of half the height gives the ends a full round cap.
            val radius = CornerRadius(size.height / 2f, size.height / 2f)
            // Track.
            drawRoundRect(color = colors.surfaceVariant, cornerRadius = radius)

            // Band.
            val startPx = size.width * animatedStart
            // For example, with width 200px, density 2, start 1.0 and end 1.0, the width is 0 and
            // is raised to 6px. startPx is 200, so bandStart becomes 194.
            val bandWidth = (size.width * (animatedEnd - animatedStart))
                .coerceAtLeast(MinimumBand.toPx())
            // The coercion above can push the band past the right edge; re-anchor so
            // it stays inside the track.
            val bandStart = startPx.coerceAtMost(size.width - bandWidth)
            drawRoundRect(
                color = bandColor,
                topLeft = Offset(bandStart, 0f),
                size = Size(bandWidth, size.height),
                cornerRadius = radius,
            )

            // Marker: a flat reference tick drawn over the band so it stays visible.
            if (marker != null) {
                // The tick is clamped to fit: at width 200px with a 4px tick, a marker of 1.0 is
                // drawn at x 196.
                val markerX = (size.width * animatedMarker)
                    .coerceIn(0f, size.width - MarkerWidth.toPx())
                drawRect(
                    color = colors.content,
                    topLeft = Offset(markerX, 0f),
                    size = Size(MarkerWidth.toPx(), size.height),
                )
            }
        }
        // This text has no width or ellipsis limit, so a long value takes width from the weighted
        // canvas.
        AppText(
            text = formattedValue,
            style = AppTheme.typography.code,
            color = colors.content,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
    }
}
