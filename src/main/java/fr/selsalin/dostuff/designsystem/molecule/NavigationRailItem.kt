/*
 * Renders one navigation rail entry as a selectable tab row that holds an icon and, when expanded,
 * a one-line label. The selection fill animates on its own, while hover and press backgrounds come
 * from hoverBackground fed by the same interaction source that selectable uses. The row is built
 * once as a lambda and placed either in a plain Box or, when collapsed, inside a tooltip that
 * shows the label. A context menu wraps both cases and offers an open-in-new-window entry only
 * when a callback is given.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.foundation.hoverBackground
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource

@Composable
fun NavigationRailItem(
    icon: DrawableResource,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    expanded: Boolean = false,
    onOpenInNewWindow: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    val shape = AppTheme.shapes.small
    // remember keeps one source across recompositions, and passing it to both hoverBackground and
    // selectable lets press events from the click handler reach the background effect; indication
    // = null stops selectable drawing its own feedback on top.
    val interactionSource = remember { MutableInteractionSource() }

    // Whenever selected flips, the fill animates between accentMuted and Transparent over
    // motion.normalMillis instead of switching at once.
    val fill by animateColorAsState(
        targetValue = if (selected) colors.accentMuted else Color.Transparent,
        animationSpec = tween(durationMillis = AppTheme.motion.normalMillis),
        label = "NavigationRailItemFill",
    )
    // The disabled check comes first, so a disabled item that is also selected is tinted
    // contentSubtle, not accent.
    val contentColor = when {
        !enabled -> colors.contentSubtle
        selected -> colors.accent
        else -> colors.contentMuted
    }
    // clip comes before background and hoverBackground so both paint inside the shape, hover and
    // pressed colours are Transparent on selected or disabled items so only the fill shows, and
    // padding is applied last so it sits inside the clickable area.
    val rowContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .then(if (expanded) Modifier.fillMaxWidth() else Modifier)
                .height(40.dp)
                .clip(shape)
                .background(color = fill, shape = shape)
                .hoverBackground(
                    interactionSource = interactionSource,
                    hoverColor = if (enabled && !selected) colors.controlHover else Color.Transparent,
                    pressedColor = if (enabled && !selected) colors.controlPressed else Color.Transparent,
                    shape = shape,
                    durationMillis = AppTheme.motion.fastMillis,
                )
                .selectable(
                    selected = selected,
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    role = Role.Tab,
                    onClick = onClick,
                )
                .then(if (enabled) Modifier.pointerHoverIcon(PointerIcon.Hand) else Modifier)
                .padding(horizontal = spacing.small),
            horizontalArrangement = Arrangement.spacedBy(spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 24dp box centres the 18dp icon, so icons line up whether or not the label
            // follows.
            Box(
                modifier = Modifier.size(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // When expanded, the visible label already names the item, so the description is
                // null to avoid reading it twice; collapsed, it is the only accessible name.
                AppIcon(
                    icon = icon,
                    contentDescription = if (expanded) null else label,
                    size = 18.dp,
                    tint = contentColor,
                )
            }

            if (expanded) {
                AppText(
                    text = label,
                    style = AppTheme.typography.label,
                    color = contentColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }

    // Le menu contextuel "Ouvrir dans une nouvelle fenêtre" n'est proposé que si l'élément est actif
    // et qu'un `onOpenInNewWindow` est fourni.
    ContextMenuArea(
        items = {
            if (enabled && onOpenInNewWindow != null) {
                // The menu entry only calls back; opening the window is left to the caller.
                listOf(
                    ContextMenuItem(
                        label = "Ouvrir dans une nouvelle fenêtre",
                        onClick = { onOpenInNewWindow() },
                    )
                )
            } else {
                // An empty list gives the context menu no entries for disabled items or when no
                // callback was passed.
                emptyList()
            }
        },
    ) {
        // The caller's modifier goes on this outer wrapper, not on the row; the tooltip is used
        // only when collapsed, because the expanded row already shows the label.
        if (expanded) {
            Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                rowContent()
            }
        } else {
            AppTooltip(text = label, modifier = modifier) {
                rowContent()
            }
        }
    }
}
