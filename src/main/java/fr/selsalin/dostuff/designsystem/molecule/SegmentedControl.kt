package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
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

import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.LocalInsideFramedBox
import fr.selsalin.dostuff.designsystem.foundation.frameBorderWidth
import fr.selsalin.dostuff.designsystem.foundation.frameInnerShape
import fr.selsalin.dostuff.designsystem.foundation.frameInset
import fr.selsalin.dostuff.designsystem.foundation.frameShape
import fr.selsalin.dostuff.designsystem.foundation.hoverBackground
import fr.selsalin.dostuff.designsystem.theme.AppTheme

import org.jetbrains.compose.resources.DrawableResource

/**
 * A mutually-exclusive selection group: a framed row of cells where exactly one reads as picked, the
 * same accent wash and the same outline containing it.
 *
 * Inherits [AppTheme]:
 * - options   the choices, compared by equality to find [selected]; must not be empty.
 * - selected  the current pick; drawn as an accent tint over its own [frameInnerShape] cell —
 *             never a second frame.
 * - label     option → its text. icon option → its glyph, or null for none.
 * - framed    true wraps the row in the shared frame outline; false draws it bare, filling the height
 *             of an enclosing framed box.
 * - fillEqually true stretches every cell to share the row evenly; false lets cells take only the
 *             room their label needs.
 *
 * Each segment is a [androidx.compose.foundation.selection.selectable] inside one
 * [androidx.compose.foundation.selection.selectableGroup], announced as a radio button, with the same
 * hover/pressed state layer as other clickable surfaces. The selected wash animates over
 * `motion.normalMillis`.
 */
@Composable
fun <T> SegmentedControl(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: (T) -> DrawableResource? = { null },
    framed: Boolean = true,
    fillEqually: Boolean = false,
) {
    // Fails fast with IllegalArgumentException on an empty list rather than drawing an empty
    // frame.
    require(options.isNotEmpty()) { "SegmentedControl requires at least one option" }
    val colors = AppTheme.colors
    val shape = frameShape
    // Height filling applies only to a bare row inside a framed box, so it and its cells stretch
    // to the box's height instead of hugging their labels.
    val filling = !framed && LocalInsideFramedBox.current
    // Framed segments share one outline, so the selected tint sits flush inside it; the inset is the
    // seam.
    // Unframed wears no frame — the enclosing box is the container, so no inset.
    val container = if (framed) {
        modifier
            .clip(shape)
            .background(colors.surfaceVariant, shape)
            .border(frameBorderWidth, colors.outline, shape)
            .padding(frameInset)
    } else {
        modifier
    }.let { if (filling) it.fillMaxHeight() else it }
    Row(
        modifier = container.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(frameInset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pick is matched by ==. If nothing equals selected, no cell is tinted. If options
        // hold duplicates equal to it, each of them is tinted.
        options.forEach { option ->
            Segment(
                label = label(option),
                icon = icon(option),
                selected = option == selected,
                enabled = enabled,
                onClick = { onSelect(option) },
                modifier = (if (fillEqually) Modifier.weight(1f) else Modifier).let {
                    // Each cell also fills the height so its tint covers the full height of the
                    // enclosing box, not just the label band.
                    if (filling) it.fillMaxHeight() else it
                },
            )
        }
    }
}

@Composable
private fun Segment(
    label: String,
    icon: DrawableResource?,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    val shape = frameInnerShape

    // One source feeds both selectable and hoverBackground. Pointer hover and press from the click
    // handler therefore drive the custom state layer, and indication = null keeps a default ripple
    // from drawing on top.
    val interaction = remember { MutableInteractionSource() }

    val fill by animateColorAsState(
        targetValue = if (selected) colors.accentMuted else Color.Transparent,
        animationSpec = tween(AppTheme.motion.normalMillis),
        label = "SegmentFill",
    )
    // Disabled is checked first, so a disabled selected cell takes the subtle ink rather than the
    // accent.
    val ink = when {
        !enabled -> colors.contentSubtle
        selected -> colors.accent
        else -> colors.contentMuted
    }

    // Hover and pressed layers stay transparent on the selected cell so they never tint over the
    // accent wash. The hand cursor is shown only while the cell can be clicked.
    Row(
        modifier = modifier
            .clip(shape)
            .background(fill, shape)
            .hoverBackground(
                interactionSource = interaction,
                hoverColor = if (enabled && !selected) colors.controlHover else Color.Transparent,
                pressedColor = if (enabled && !selected) colors.controlPressed else Color.Transparent,
                shape = shape,
                durationMillis = AppTheme.motion.fastMillis,
            )
            .selectable(
                selected = selected,
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .let { if (enabled) it.pointerHoverIcon(PointerIcon.Hand) else it }
            .defaultMinSize(minHeight = 28.dp)
            .padding(horizontal = spacing.medium, vertical = spacing.extraSmall),
        horizontalArrangement = Arrangement.spacedBy(
            spacing.extraSmall,
            Alignment.CenterHorizontally,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph has no content description because the label beside it already names the
        // option.
        icon?.let { AppIcon(icon = it, contentDescription = null, size = 14.dp, tint = ink) }
        AppText(
            label,
            style = AppTheme.typography.label,
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
