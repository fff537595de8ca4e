/*
 * Draws a full-width, 32dp selectable row made of a hand-drawn checkbox, an optional image, a
 * label, a caller slot and an optional count. The row never toggles anything itself: it shows the
 * caller's `selected` flag and reports taps through `onClick`. One remembered interaction source
 * is shared by the hover tracker and the selectable modifier, so pointer hover changes the
 * background.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Checkable row: checkbox + optional icon + label + optional trailing slot + optional count.
 * Selected rows fill with `accentMuted`, hovered rows with `controlHover`.
 */
@Composable
internal fun CheckableRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconBytes: ByteArray? = null,
    count: Int? = null,
    trailing: @Composable () -> Unit = {},
) {
    val colors = AppTheme.colors
    val space = AppTheme.spacing
    // Remembered so the same source survives recomposition; it is handed to selectable below,
    // which reports its interactions into it, and that is what lets isHovered change.
    val interaction = remember { MutableInteractionSource() }
    val isHovered by interaction.collectIsHoveredAsState()
    // Clip comes before background so the fill follows the rounded shape, and padding comes last
    // so the whole row stays tappable. Selection wins over hover, so a hovered selected row keeps
    // accentMuted.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .clip(AppTheme.shapes.extraSmall)
            .background(
                if (selected) colors.accentMuted
                else if (isHovered) colors.controlHover
                else androidx.compose.ui.graphics.Color.Transparent,
            )
            .selectable(
                selected = selected,
                onClick = onClick,
                interactionSource = interaction,
                indication = null,    // no ripple — we own the hover
                role = androidx.compose.ui.semantics.Role.Checkbox,
            )
            .padding(horizontal = space.small, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(space.small),
    ) {
        // A selected box is filled and bordered in accent; an unselected box is transparent with a
        // contentSubtle border.
        Box(
            modifier = Modifier
                .size(14.dp)
                .clip(AppTheme.shapes.extraSmall)
                .background(
                    if (selected) colors.accent else androidx.compose.ui.graphics.Color.Transparent,
                    AppTheme.shapes.extraSmall,
                )
                .border(1.dp, if (selected) colors.accent else colors.contentSubtle, AppTheme.shapes.extraSmall),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark has no content description because the row's Checkbox role and
            // selected state already describe it.
            if (selected) {
                AppIcon(AppIcons.check, contentDescription = null, size = 10.dp, tint = colors.onAccent)
            }
        }
        // When iconBytes is null nothing is emitted here, and spacedBy adds no gap for the missing
        // child.
        if (iconBytes != null) {
            AppGameImage(bytes = iconBytes, contentDescription = null, size = 16.dp)
        }
        // weight(1f) gives the label all leftover width, pushing trailing and count to the end;
        // long labels are cut to one line with an ellipsis.
        AppText(
            text = label,
            modifier = Modifier.weight(1f),
            style = AppTheme.typography.bodyMedium,
            color = if (selected) colors.content else colors.contentMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The default empty lambda emits nothing.
        trailing()
        // Only null hides the count; zero still shows as "0".
        if (count != null) {
            AppText(
                text = count.toString(),
                style = AppTheme.typography.code,
                color = colors.contentSubtle,
                maxLines = 1,
            )
        }
    }
}
