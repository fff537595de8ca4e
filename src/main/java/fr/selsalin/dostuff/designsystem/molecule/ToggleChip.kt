/*
 * Renders a single-line toggleable text chip that reports the opposite of its current selection
 * through a callback and leaves the selected state to the caller. Its look depends on whether a
 * framed box encloses it, read from a composition local. A grouped chip fills the parent's height,
 * draws no border of its own and rests transparent. One interaction source is shared by the hover
 * wash and the selectable modifier, so both react to the same pointer events while the default
 * indication stays off.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.LocalInsideFramedBox
import fr.selsalin.dostuff.designsystem.foundation.frameInnerShape
import fr.selsalin.dostuff.designsystem.foundation.frameShape
import fr.selsalin.dostuff.designsystem.foundation.hoverBackground
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * The chip is stateless: the caller must pass the value from onSelectedChange back as selected, or
 * a click requests a toggle but nothing changes on screen.
 */
@Composable
fun ToggleChip(
    label: String,
    selected: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing

    // Standalone chips stay rounded with a framed border. A chip inside a
    // framed box instead becomes a segment joined to its siblings.
    val inGroup = LocalInsideFramedBox.current
    val shape = if (inGroup) frameInnerShape else frameShape
    // remember keeps one source across recompositions; a fresh one each time would drop hover and
    // press state mid-interaction.
    val source = remember { MutableInteractionSource() }

    // Inside a group, an unselected chip sits flat on the group's own surface
    // (no fill). Standalone it keeps the resting surface tone.
    val restingFill = if (inGroup) Color.Transparent else colors.surface
    // Switching selected from true to false animates from accentMuted to the resting fill over the
    // theme's fast duration instead of jumping.
    val background by animateColorAsState(
        targetValue = if (selected) colors.accentMuted else restingFill,
        animationSpec = tween(durationMillis = AppTheme.motion.fastMillis),
        label = "ToggleChipFill",
    )
    // Disabled is checked first, so a disabled but selected chip shows the subtle label while its
    // fill still shows the selected tone.
    val labelColor = when {
        !enabled -> colors.contentSubtle
        selected -> colors.accent
        else -> colors.contentMuted
    }
    // The hover and press wash goes transparent when the chip is selected or disabled, so only
    // enabled unselected chips react to the pointer. Because defaultMinSize comes before padding,
    // the 28dp minimum height includes the vertical padding.
    Box(
        modifier = modifier
            .then(if (inGroup) Modifier.fillMaxHeight() else Modifier)
            // Clip first so the hover wash is confined to the chip's shape.
            .clip(shape)
            .background(background, shape)
            // Standalone chips get a stroke, accent when selected (inside a
            // group the group box already frames the segment).
            .then(
                if (!inGroup) Modifier.border(
                    width = 1.dp,
                    color = if (selected) colors.accent else colors.outline,
                    shape = shape,
                ) else Modifier,
            )
            .hoverBackground(
                interactionSource = source,
                hoverColor = if (enabled && !selected) colors.controlHover else androidx.compose.ui.graphics.Color.Transparent,
                pressedColor = if (enabled && !selected) colors.controlPressed else androidx.compose.ui.graphics.Color.Transparent,
                shape = shape,
                durationMillis = AppTheme.motion.fastMillis,
            )
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.Checkbox,
                interactionSource = source,
                indication = null,
                onClick = { onSelectedChange(!selected) },
            )
            .then(if (enabled) Modifier.pointerHoverIcon(PointerIcon.Hand) else Modifier)
            .defaultMinSize(minHeight = 28.dp)
            .padding(horizontal = spacing.medium, vertical = spacing.extraSmall),
        contentAlignment = Alignment.Center,
    ) {
        // One line with an ellipsis truncates long labels instead of wrapping them, so a chip's
        // height does not grow with its text.
        AppText(
            text = label,
            style = AppTheme.typography.label,
            color = labelColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
