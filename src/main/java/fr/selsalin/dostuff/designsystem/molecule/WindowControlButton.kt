/*
 * Draws a fixed-size rectangular titlebar button with a centred icon, a background that changes on
 * hover and press, and a danger variant with its own colours. One remembered interaction source is
 * passed to both the click handler and the background modifier, and the hover and press state read
 * from it also picks the icon tint.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.foundation.hoverBackground
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource

/** Rectangular titlebar button. */
@Composable
fun WindowControlButton(
    icon: DrawableResource,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    enabled: Boolean = true,
    width: Dp = AppTheme.titleBar.controlWidth,
    height: Dp = AppTheme.titleBar.height,
    iconSize: Dp = AppTheme.titleBar.controlIconSize,
    tint: Color = AppTheme.colors.titleBarContent
) {
    val colors = AppTheme.colors
    // Remembered so the same source survives recomposition; clickable reports hover and press
    // events to it, which the background and both state reads then see.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    // True only when enabled and hovered or pressed; a disabled button that is hovered gives
    // false, so the danger icon colour never shows.
    val active = enabled && (hovered || pressed)
    // Disabled gives Transparent for both hover and pressed colours, so the background shows no
    // highlight.
    val hoverColor = when {
        !enabled -> Color.Transparent
        danger -> colors.controlDangerHover
        else -> colors.controlHover
    }
    val pressedColor = when {
        !enabled -> Color.Transparent
        danger -> colors.controlDangerPressed
        else -> colors.controlPressed
    }

    Box(
        modifier = modifier
            .size(width = width, height = height)
            .hoverBackground(
                interactionSource = interactionSource,
                hoverColor = hoverColor,
                pressedColor = pressedColor,
                shape = RectangleShape,
                durationMillis = AppTheme.motion.fastMillis
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClickLabel = null,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        AppIcon(
            icon = icon,
            contentDescription = contentDescription,
            size = iconSize,
            tint = when {
                // Checked first, so a disabled danger button keeps the dimmed plain tint rather
                // than the danger content colour.
                !enabled -> tint.copy(alpha = 0.38f)
                danger && active -> colors.controlDangerContent
                else -> tint
            }
        )
    }
}
