/*
 * Draws one fixed-height, clickable row for an equipment item inside a list. A single remembered
 * interaction source feeds both the selection click handling and hover tracking, and the pair of
 * flags picks the row background. The selected flag also adds a left accent strip and recolours
 * the name. Optional inputs decide whether the set name and the restriction badge appear.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** One selectable equipment item row — icon + name + type/set + opt. restriction + level. */
@Composable
fun EquipmentRow(
    name: String,
    typeName: String,
    setName: String?,
    level: Int,
    iconBytes: ByteArray?,
    restrictionLabel: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // The source is remembered so that selectable and collectIsHoveredAsState share one instance
    // across recompositions; a new instance on each pass would reset the hover state.
    val source = remember { MutableInteractionSource() }
    // This only turns true because selectable below receives this same source and reports pointer
    // hover through it.
    val hovered by source.collectIsHoveredAsState()

    // The branches are checked in order, so selection wins over hover: a hovered selected row
    // keeps accentMuted, and only unselected rows show controlHover.
    val background = when {
        selected -> colors.accentMuted
        hovered -> colors.controlHover
        else -> Color.Transparent
    }

    // With indication null there is no ripple, so the background above is the only click and hover
    // feedback; Role.Tab tells accessibility services that the row behaves as a tab.
    Box(
        modifier = modifier.fillMaxWidth().height(58.dp).background(background).selectable(
            selected = selected,
            interactionSource = source,
            indication = null,
            role = Role.Tab,
            onClick = onClick,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The strip is drawn before the Row, at the box's top-start corner, and the Row's
        // horizontal padding keeps the icon from sitting on top of it.
        if (selected) {
            Box(
                modifier = Modifier.fillMaxHeight().width(2.dp).background(colors.accent),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().fillMaxHeight()
                .padding(horizontal = spacing.large),
            horizontalArrangement = Arrangement.spacedBy(spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null content description because the name text beside it carries the
            // meaning; clip comes before background so the fill follows the small rounded shape.
            AppGameImage(
                bytes = iconBytes,
                contentDescription = null,
                size = 36.dp,
                modifier = Modifier.clip(AppTheme.shapes.extraSmall)
                    .background(colors.surfaceVariant),
            )
            // weight(1f) gives this column whatever width the icon, badge and level leave, so
            // those keep their natural size and long names are cut with an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    text = name,
                    style = AppTheme.typography.titleSmall,
                    color = if (selected) colors.accent else colors.content,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // For example, typeName "Ring" with setName "Alpha" shows "Ring · Alpha" in the
                // warning colour, while a null setName shows just "Ring" in the subtle colour.
                AppText(
                    text = if (setName == null) typeName else "$typeName · $setName",
                    style = AppTheme.typography.labelSmall,
                    color = if (setName == null) colors.contentSubtle else colors.warning,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Only null hides the badge; an empty label still draws a padded, empty danger chip.
            if (restrictionLabel != null) {
                AppText(
                    text = restrictionLabel,
                    style = AppTheme.typography.labelSmall,
                    color = colors.danger,
                    maxLines = 1,
                    modifier = Modifier
                        .clip(AppTheme.shapes.extraSmall)
                        .background(colors.dangerMuted, AppTheme.shapes.extraSmall)
                        .padding(horizontal = spacing.extraSmall),
                )
            }
            // A level of 12 shows "Niv. 12" in code typography on a surface-coloured chip, set to
            // one line.
            AppText(
                text = "Niv. $level",
                style = AppTheme.typography.code,
                color = colors.contentMuted,
                textAlign = TextAlign.End,
                maxLines = 1,
                modifier = Modifier
                    .clip(AppTheme.shapes.extraSmall)
                    .background(colors.surface, AppTheme.shapes.extraSmall)
                    .padding(horizontal = spacing.extraSmall, vertical = 2.dp),
            )
        }
    }
}
