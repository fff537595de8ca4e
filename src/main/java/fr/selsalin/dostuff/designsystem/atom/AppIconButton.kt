/*
 * Builds a square icon button around AppIcon whose hover and press feedback is driven by one
 * shared interaction source. That source feeds the hover state that picks the icon tint, the
 * hoverBackground fill, and the clickable that emits the interactions. The enabled flag is checked
 * in several places, each removing one kind of feedback.
 */
package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.foundation.hoverBackground
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource

@Composable
fun AppIconButton(
    icon: DrawableResource,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: Dp = 32.dp,
    iconSize: Dp = 16.dp,
    tint: Color = AppTheme.colors.contentMuted,
    hoverTint: Color = AppTheme.colors.content,
    shape: Shape = AppTheme.shapes.small,
    hoverColor: Color = AppTheme.colors.controlHover,
    pressedColor: Color = AppTheme.colors.controlPressed,
) {
    // remember keeps the same source across recompositions so hover state is not lost when the
    // button redraws.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Disabled wins over hovered, so a hovered disabled button still shows tint at 38% alpha
    // rather than hoverTint.
    val tintColor = when {
        !enabled -> tint.copy(alpha = 0.38f)
        hovered -> hoverTint
        else -> tint
    }
    // Sizing and clipping before hoverBackground keeps the fill inside the shape; when disabled,
    // both fill colors become transparent.
    val baseModifier = modifier
        .size(size)
        .clip(shape)
        .hoverBackground(
            interactionSource = interactionSource,
            hoverColor = if (enabled) hoverColor else Color.Transparent,
            pressedColor = if (enabled) pressedColor else Color.Transparent,
            shape = shape,
        )
    // indication is null so hoverBackground is the only press feedback, with no ripple on top;
    // with enabled false onClick is not called.
    val clickableModifier = baseModifier.clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        role = Role.Button,
        onClick = onClick,
    )
    // Only an enabled button shows the hand cursor.
    val finalModifier = if (enabled) {
        clickableModifier.pointerHoverIcon(PointerIcon.Hand)
    } else {
        clickableModifier
    }
    Box(
        modifier = finalModifier,
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(
            icon = icon,
            contentDescription = contentDescription,
            size = iconSize,
            tint = tintColor,
        )
    }
}
