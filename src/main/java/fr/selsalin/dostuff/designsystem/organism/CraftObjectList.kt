/*
 * Draws a selection panel whose state belongs entirely to the caller. Each row reads isSelected
 * and isCraftable from its CraftObjectEntry and reports a click only through onToggle with the
 * entry's id. The two header buttons just call onSelectAll or onSelectNone. A row changes only
 * when the caller passes a new entries list. Non-craftable rows take no clicks, hide their tick
 * box, dim their icon and show an optional badge where craftable rows show job info.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// A header with all/none bulk actions above a veiled lazy list of toggleable
// checkbox rows. Layout metrics are file-level constants.

private val PanelPadding = 18.dp
private val ListPadding = 10.dp
private val RowGap = 1.dp
private val RowPadding = 5.dp
private val ObjectFrameSize = 36.dp
private val ObjectIconSize = 30.dp
private val RowJobIconSize = 20.dp
private val TickBoxSize = 15.dp
private val TickSize = 10.dp
private val FrameBorder = 1.dp

/**
 * Stateless: clicking a row calls onToggle(entry.id) and nothing else, so the tick and highlight
 * stay as they are until entries arrives with isSelected updated.
 */
@Composable
fun CraftObjectList(
    title: String,
    countText: String,
    allLabel: String,
    noneLabel: String,
    entries: List<CraftObjectEntry>,
    onToggle: (Int) -> Unit,
    onSelectAll: () -> Unit,
    onSelectNone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier sizes the whole panel; the header takes its natural height and the
    // list box below gets the rest through weight(1f).
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth()
                .padding(start = PanelPadding, end = PanelPadding, top = AppTheme.spacing.medium, bottom = AppTheme.spacing.extraSmall),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the title is uppercased for display; countText is shown exactly as given.
            AppText(title.uppercase(), style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle, maxLines = 1)
            AppText(countText, style = AppTheme.typography.bodySmall, color = AppTheme.colors.contentSubtle, maxLines = 1)
            // This weighted spacer takes the leftover width, pushing both bulk buttons to the end
            // edge of the header.
            Spacer(Modifier.weight(1f))
            AppSecondaryButton(allLabel, onSelectAll, icon = AppIcons.check)
            AppSecondaryButton(noneLabel, onSelectNone, icon = AppIcons.close)
        }
        // One LazyListState is shared by the list, its scrollVeil and AppScrollbar, so the veil
        // and the scrollbar both follow the same scroll position.
        val listState = rememberLazyListState()
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(horizontal = ListPadding, vertical = AppTheme.spacing.small),
                verticalArrangement = Arrangement.spacedBy(RowGap),
                modifier = Modifier.fillMaxSize().scrollVeil(listState),
            ) {
                // Keying by id keeps each row's remembered interaction source with its entry when
                // the list reorders; ids must be distinct, since LazyColumn rejects duplicate
                // keys.
                items(entries, key = { it.id }) { entry -> ObjectRow(entry, onToggle) }
            }
            // Placed in the same Box after the list, so the scrollbar is drawn over the list
            // content at the end edge.
            AppScrollbar(listState, Modifier.align(Alignment.CenterEnd))
        }
    }
}

@Composable
private fun ObjectRow(entry: CraftObjectEntry, onToggle: (Int) -> Unit) {
    val shapes = AppTheme.shapes
    val colors = AppTheme.colors
    // Remembered per row so hover state survives recomposition; it only receives hover events when
    // selectable below attaches it, so for non-craftable rows hovered stays false.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The order of these branches sets priority: not craftable wins over selection, and selection
    // wins over hover. For example, a craftable row that is both selected and hovered gets
    // accentMuted.
    val base = Modifier.fillMaxWidth().clip(shapes.small).background(
        when {
            !entry.isCraftable -> Color.Transparent
            entry.isSelected -> colors.accentMuted
            hovered -> colors.surfaceVariant
            else -> Color.Transparent
        },
    )
    // Only craftable rows become clickable checkboxes. With indication null, the only click and
    // hover feedback is the background above, and the hand cursor appears only on these rows.
    val rowModifier = if (!entry.isCraftable) base else base.selectable(
        selected = entry.isSelected,
        onClick = { onToggle(entry.id) },
        role = Role.Checkbox,
        interactionSource = interaction,
        indication = null,
    ).pointerHoverIcon(PointerIcon.Hand)
    // Clip and background come before padding in the chain, so the highlight fills the padded area
    // too.
    Row(
        rowModifier.padding(horizontal = AppTheme.spacing.small, vertical = RowPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small + AppTheme.spacing.hairline),
    ) {
        // isCraftable is passed as visible; a hidden tick box keeps its size, so the icon and text
        // line up across all rows.
        TickBox(entry.isCraftable, entry.isSelected)
        // The 0.55 alpha fades the frame and the icon inside it for non-craftable rows.
        Box(
            Modifier.size(ObjectFrameSize).clip(shapes.extraSmall).background(colors.surfaceVariant, shapes.extraSmall)
                .border(FrameBorder, colors.outlineVariant, shapes.extraSmall).alpha(if (entry.isCraftable) 1f else 0.55f),
            contentAlignment = Alignment.Center,
        ) {
            AppGameImage(bytes = entry.icon, contentDescription = null, size = ObjectIconSize)
        }
        // The text column takes the width left after the fixed-size items; long names and details
        // are cut with an ellipsis instead of pushing the trailing job info out.
        Column(Modifier.weight(1f)) {
            AppText(
                entry.name,
                style = AppTheme.typography.titleSmall,
                color = if (entry.isCraftable) colors.content else colors.contentMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            AppText(
                entry.detail,
                style = AppTheme.typography.labelSmall,
                color = colors.contentSubtle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The trailing slot shows job info for craftable rows; otherwise it shows the badge, or
        // nothing when badge is null.
        if (entry.isCraftable) RowJob(entry) else entry.badge?.let { Badge(it) }
    }
}

@Composable
private fun RowJob(entry: CraftObjectEntry) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
        // The job icon is always drawn; the job text and level are each left out when null.
        AppGameImage(bytes = entry.jobIcon, contentDescription = null, size = RowJobIconSize)
        entry.jobText?.let { AppText(it, style = AppTheme.typography.bodySmall, color = AppTheme.colors.contentMuted, maxLines = 1) }
        entry.jobLevelText?.let { AppText(it, style = AppTheme.typography.code, color = AppTheme.colors.accent, maxLines = 1) }
    }
}

@Composable
private fun Badge(text: String) {
    val colors = AppTheme.colors
    // The circle shape on a short text gives a pill: the clip, fill and outline all use
    // CircleShape, and padding sits inside the border.
    AppText(
        text,
        Modifier.clip(CircleShape).background(colors.surfaceElevated, CircleShape).border(FrameBorder, colors.outline, CircleShape)
            .padding(horizontal = AppTheme.spacing.small, vertical = AppTheme.spacing.hairline),
        style = AppTheme.typography.labelSmall,
        color = colors.contentMuted,
        maxLines = 1,
    )
}

@Composable
private fun TickBox(visible: Boolean, selected: Boolean) {
    val shapes = AppTheme.shapes
    val colors = AppTheme.colors
    // Alpha comes first in the chain, so at 0 the fill, border and check are all hidden while the
    // box still takes up its space.
    Box(
        Modifier.alpha(if (visible) 1f else 0f).size(TickBoxSize).clip(shapes.extraSmall)
            .background(if (selected) colors.accent else colors.surfaceVariant, shapes.extraSmall)
            .border(FrameBorder, if (selected) colors.accent else colors.outline, shapes.extraSmall),
        contentAlignment = Alignment.Center,
    ) { if (selected) AppIcon(AppIcons.check, contentDescription = null, size = TickSize, tint = colors.onAccent) }
}
