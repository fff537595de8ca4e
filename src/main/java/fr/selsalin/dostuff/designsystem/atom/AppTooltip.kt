/*
 * Wraps Compose's desktop TooltipArea so that hovering over the content shows a popup pinned at
 * the cursor point, shifted 20 dp downward so it does not sit under the pointer. AppTooltip builds
 * a themed one-line label inside an elevated, outlined AppSurface. AppRichTooltip passes
 * caller-supplied tooltip content through unchanged. Both use the same placement and differ only
 * in their default hover delay, 450 versus 350 milliseconds.
 */
package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset

import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Small tooltip near the cursor — desktop-friendly hover hints. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppTooltip(
    text: String,
    modifier: Modifier = Modifier,
    delayMillis: Int = 450,
    content: @Composable () -> Unit
) {
    // Theme values are read here in composable scope and then captured by the tooltip lambda,
    // which renders later, only while hovering.
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    TooltipArea(
        tooltip = {
            AppSurface(
                color = colors.surfaceElevated,
                contentColor = colors.content,
                shape = AppTheme.shapes.small,
                borderColor = colors.outline,
                elevation = AppTheme.elevation.overlay
            ) {
                // maxLines = 1 keeps the hint to a single compact line.
                AppText(
                    text = text,
                    modifier = Modifier.padding(horizontal = spacing.small, vertical = spacing.extraSmall),
                    style = AppTheme.typography.labelSmall,
                    color = colors.content,
                    maxLines = 1
                )
            }
        },
        modifier = modifier,
        delayMillis = delayMillis,
        tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 20.dp)),
        content = content
    )
}

/** Tooltip with custom content near the cursor. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppRichTooltip(
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    delayMillis: Int = 350,
    content: @Composable () -> Unit
) {
    // No theming is applied, so the caller's tooltip must supply its own surface and styling.
    TooltipArea(
        tooltip = tooltip,
        modifier = modifier,
        delayMillis = delayMillis,
        tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 20.dp)),
        content = content
    )
}
