/*
 * Draws one tappable multi-select option. The caller owns the selected flag and must flip it in
 * onClick, because the row keeps no selection state of its own. One interaction source carries
 * hover from the selectable modifier into the background choice. The selected flag also drives the
 * box fill and border, the check icon and the label colour.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * A single multi-select row: a square check control beside a label, description and optional caveat. When not
 * selected, the row gets a faint fill on hover; the whole row is the hit target and exposes [Role.Checkbox] and its
 * selected state to accessibility services.
 */
@Composable
fun CheckableOptionRow(
    label: String,
    description: String,
    caveat: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // Remembered so the same source lives across recompositions; selectable reports hover on it
    // and the line below reads that back as state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()

    // Modifier order matters: clip comes before background so the fill follows the rounded shape.
    // Padding comes after selectable, so the padded area is still part of the hit target.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(AppTheme.shapes.extraSmall)
                .background(
                    when {
                        // Selected is checked first, so hovering a selected row leaves its accent
                        // fill unchanged; hover only tints unselected rows.
                        selected -> colors.accentMuted
                        hovered -> colors.controlHover
                        else -> Color.Transparent
                    },
                ).selectable(
                    selected = selected,
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Checkbox,
                    onClick = onClick,
                ).padding(horizontal = spacing.small, vertical = spacing.extraSmall),
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        // A 14dp check box, moved 2dp down from the top edge because the row aligns its children
        // to Top. It is filled and bordered with the accent colour when selected, and only
        // outlined in the subtle colour otherwise.
        Box(
            modifier =
                Modifier
                    .padding(top = 2.dp)
                    .size(14.dp)
                    .clip(AppTheme.shapes.extraSmall)
                    .background(
                        color = if (selected) colors.accent else Color.Transparent,
                        shape = AppTheme.shapes.extraSmall,
                    ).border(
                        width = 1.dp,
                        color = if (selected) colors.accent else colors.contentSubtle,
                        shape = AppTheme.shapes.extraSmall,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description, because the row's Checkbox role and selected
            // state already describe it.
            if (selected) {
                AppIcon(
                    AppIcons.check,
                    contentDescription = null,
                    size = 10.dp,
                    tint = colors.onAccent,
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(spacing.hairline)) {
            AppText(
                text = label,
                style = AppTheme.typography.bodySmall,
                color = if (selected) colors.content else colors.contentMuted,
            )
            AppText(
                text = description,
                style = AppTheme.typography.labelSmall,
                color = colors.contentMuted,
            )
            // An empty caveat adds no warning line, so there is no extra spacing below the
            // description.
            if (caveat.isNotEmpty()) {
                AppText(
                    text = caveat,
                    style = AppTheme.typography.labelSmall,
                    color = colors.warning,
                )
            }
        }
    }
}
