package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppGridScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.StatLine
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Minimum width of one card in the adaptive grid. */
private val CardMinimumWidth = 250.dp

/** Size of the item icon shown on each card. */
private val CardIconSize = 40.dp

/**
 * The item picker grid — a themed [LazyVerticalGrid] of [ItemCardCell]s.
 *
 * Hovering a card calls [onHover] with the item id; when the pointer leaves the
 * card currently marked as hovered, [onHover] is called with `null`. Picking
 * calls [onPick] with the item id.
 *
 * The grid is [GridCells.Adaptive]: it fits as many cards per row as the width
 * allows.
 *
 * Each card shows the item's [icon], its name, its level, and its stat lines.
 *
 * @param items the items to show; an empty list shows [emptyMessage].
 * @param itemIcons icon-id → icon PNG.
 * @param hoveredId id of the entry under the pointer (drives the accent border),
 * or `null`.
 * @param statsFor the stat lines to show under an entry's name and level; an
 * empty list renders the bare card.
 * @param onHover called with an entry's id on cursor enter, `null` once the
 * pointer leaves the hovered card.
 * @param onPick called with an entry's id on click.
 * @param emptyMessage shown, centred, when [items] is empty.
 */
@Composable
fun ItemPickerGrid(
    items: List<PickerEntry>,
    itemIcons: Map<Int, ByteArray>,
    hoveredId: Int?,
    statsFor: (Int) -> List<DetailStat>,
    onHover: (Int?) -> Unit,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    emptyMessage: String = "Aucun item ne correspond.",
) {
    // Returns before any grid state is created, so an empty list shows only the message.
    if (items.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AppText(
                emptyMessage,
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
        }
        return
    }

    // One state is shared by the grid, the veil and the scrollbar, so all three follow the same
    // scroll position.
    val listState = rememberLazyGridState()
    Box(modifier.fillMaxSize()) {
        // As an example, about 600dp of usable width gives two columns of roughly 300dp each, less
        // spacing. Below 250dp it still shows one column.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(CardMinimumWidth),
            state = listState,
            contentPadding = PaddingValues(AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            modifier = Modifier.fillMaxSize().scrollVeil(listState),
        ) {
            // Keying by id keeps each card's remembered interaction source and hover effect with
            // its item when the list is filtered or reordered. Ids must be unique, since the lazy
            // grid rejects duplicate keys.
            items(items, key = { it.id }) { entry ->
                ItemCardCell(
                    entry = entry,
                    icon = itemIcons[entry.iconId],
                    stats = statsFor(entry.id),
                    isHovered = hoveredId == entry.id,
                    onHover = { id -> onHover(id) },
                    onPick = onPick,
                )
            }
        }
        // The themed scrollbar floating at the grid's right edge.
        AppGridScrollbar(
            gridState = listState,
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

/**
 * One card of the picker: icon + name + level header, then the item's stat
 * lines. Keyed upstream by item id.
 */
@Composable
private fun ItemCardCell(
    entry: PickerEntry,
    icon: ByteArray?,
    stats: List<DetailStat>,
    isHovered: Boolean,
    onHover: (Int?) -> Unit,
    onPick: (Int) -> Unit,
) {
    val colors = AppTheme.colors
    // The source is remembered so the hover state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val isHoveredLive by interactionSource.collectIsHoveredAsState()
    // Reset the hover preview once the pointer leaves the card.
    LaunchedEffect(isHoveredLive) {
        // Entering reports this card's id. Leaving clears only if this card is still the hovered
        // one, so a late exit from one card cannot wipe the id another card just set. The effect
        // also runs on first composition with `false`, so a card composed while marked hovered
        // clears the hover.
        if (isHoveredLive) onHover(entry.id) else if (isHovered) onHover(null)
    }

    // The clip comes before the background and the click, so both are cut to the card shape.
    // Padding comes last, so the hover and click area covers the whole card.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(AppTheme.shapes.small)
                .background(colors.surface)
                .border(
                    width = if (isHovered) 2.dp else 1.dp,
                    color = if (isHovered) colors.accent else colors.outline,
                    shape = AppTheme.shapes.small,
                )
                .hoverable(interactionSource)
                .clickable { onPick(entry.id) }
                .padding(AppTheme.spacing.small),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative because the name is shown beside it. A missing icon is passed
            // through as null.
            AppGameImage(
                bytes = icon,
                contentDescription = null,
                size = CardIconSize,
            )
            // The weight gives the text the row width left after the icon, so long names stop at
            // two lines.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    text = entry.name,
                    style = AppTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                AppText(
                    text = "niveau ${entry.level}",
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentSubtle,
                )
            }
        }

        // The divider is drawn only when there are stat lines below it.
        if (stats.isNotEmpty()) {
            AppDivider()
            stats.forEach { stat ->
                StatLine(
                    value = stat.value,
                    label = stat.label,
                    iconBytes = stat.iconBytes,
                    isPenalty = stat.isPenalty,
                    showsRemoval = stat.showsRemoval,
                )
            }
        }
    }
}
