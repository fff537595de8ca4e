package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppTheme

private val GaugeCorner = 3.dp
private val MarkWidth = 2.dp
private val MarkOverflow = 3.dp

/**
 * A vertical fill gauge: a rounded track the full height, with a fill that grows from the bottom.
 * Drawn on a single Canvas — one rounded-rect for the track, one for the fill.
 *
 * @param ratio fill fraction between 0.0 and 1.0 (clamped).
 * @param colour the fill colour.
 */
@Composable
fun AppVerticalGauge(ratio: Float, colour: Color, modifier: Modifier = Modifier) {
    val track = AppTheme.colors.surfaceVariant
    Canvas(modifier = modifier) {
        val corner = CornerRadius(GaugeCorner.toPx(), GaugeCorner.toPx())
        drawRoundRect(color = track, cornerRadius = corner)
        // The fill is anchored to the bottom edge. For example, height 80px and ratio 0.25 give a
        // 20px fill starting at y = 60.
        val fillHeight = size.height * ratio.coerceIn(0f, 1f)
        if (fillHeight > 0f) {
            drawRoundRect(
                color = colour,
                topLeft = Offset(0f, size.height - fillHeight),
                size = Size(size.width, fillHeight),
                cornerRadius = corner,
            )
        }
    }
}

/**
 * A horizontal level gauge: a pill-shaped track with a fill growing from the start, and an optional
 * vertical tick.
 *
 * @param ratio fill fraction between 0.0 and 1.0 (clamped).
 * @param colour the fill colour.
 * @param mark optional 0.0–1.0 position for a vertical tick across the track, or null for none.
 * @param markColour the tick's colour (used only when [mark] is non-null).
 */
@Composable
fun AppLevelGauge(
    ratio: Float,
    colour: Color,
    modifier: Modifier = Modifier,
    mark: Float? = null,
    markColour: Color = Color.Unspecified,
) {
    val track = AppTheme.colors.surfaceVariant
    Canvas(modifier = modifier) {
        // A radius of half the height gives fully rounded pill ends.
        val corner = CornerRadius(size.height / 2f, size.height / 2f)
        drawRoundRect(color = track, cornerRadius = corner)
        val fillWidth = size.width * ratio.coerceIn(0f, 1f)
        if (fillWidth > 0f) {
            drawRoundRect(color = colour, size = Size(fillWidth, size.height), cornerRadius = corner)
        }
        if (mark != null) {
            // The tick position is scaled over width minus the tick width, so mark 1.0 keeps the
            // whole tick inside the track. For example, 100px wide with a 2px tick and mark 0.5
            // gives x = 49.
            val x = (size.width - MarkWidth.toPx()) * mark.coerceIn(0f, 1f)
            // The tick extends MarkOverflow above and below the track, so it draws outside the
            // Canvas bounds.
            drawRect(
                color = markColour,
                topLeft = Offset(x, -MarkOverflow.toPx()),
                size = Size(MarkWidth.toPx(), size.height + 2 * MarkOverflow.toPx()),
            )
        }
    }
}
