package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.ItemFamily

@Composable
fun EncyclopediaContent(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    modifier: Modifier = Modifier,
    watchlist: Boolean = false
) {
    // Keyed on watchlist: switching mode first sends Hidden from the old effect, then Shown or
    // WatchlistShown for the new one. Leaving composition always sends Hidden.
    DisposableEffect(watchlist) {
        onAction(if (watchlist) EncyclopediaAction.WatchlistShown else EncyclopediaAction.Shown)
        onDispose { onAction(EncyclopediaAction.Hidden) }
    }
    // Field is not a selectable type.
    val selectedTypes = state.selectedFamilies - ItemFamily.Field
    val familyOptions = state.validFamilies.map { formatLabel(it.raw) to it.raw }
    val displayFamilyLabel = selectedTypes.size.displayCountLabel("type")
    val displaySlotLabel = state.selectedSlots.size.displayCountLabel("position")
    // Any filter change closes the open panel.
    var openPanel by remember(state.selectedFamilies, state.selectedSlots, state.attributeKey) {
        mutableStateOf<OpenPanel?>(null)
    }
    // Appearance and resource results open their own sheets; everything else is an item.
    val appearanceIds = state.appearanceIds
    val resourceIds = state.resourceIds
    // Appearance is checked before resource, so an id in both sets opens the appearance sheet.
    val onRowClick: (Int) -> Unit = { id ->
        onAction(
            when (id) {
                in appearanceIds -> EncyclopediaAction.AppearanceSelected(id)
                in resourceIds -> EncyclopediaAction.ResourceSelected(id)
                else -> EncyclopediaAction.ItemSelected(id)
            }
        )
    }
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Watchlist mode swaps the headline for the followed count and drops the difficulty rail
        // and bottom strip.
        if (watchlist) FollowedSubtitle(state.followedItemIds.size) else Headline(totalObjects(state))
        if (watchlist) {
            BrowseAllToggle(
                browseAll = state.browseAll,
                onToggle = { onAction(EncyclopediaAction.BrowseAll(it)) },
                label = { if (it) "Ajouter des objets" else "Suivis (${state.followedItemIds.size})" }
            )
        }
        SearchField(
            text = state.searchText,
            onTextChange = { onAction(EncyclopediaAction.SearchTextChanged(it)) }
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                AttributePill(
                    summary = state.attributeSummary,
                    onClear = { onAction(EncyclopediaAction.AttributeRemoved) },
                    onClick = { openPanel = if (openPanel == OpenPanel.Characteristics) null else OpenPanel.Characteristics }
                )
            }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(18.dp), tint = TextSecondary)
            CircularIconButton(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = "Filtres automatiques",
                selected = state.autoFiltersEnabled,
                onClick = { onAction(EncyclopediaAction.AutoFiltersToggled(!state.autoFiltersEnabled)) }
            )
        }
        // One tri-state picker each for type and position, side by side.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TriStatePillWithValue(
                label = "Type",
                options = familyOptions,
                selected = selectedTypes.map { it.raw }.toSet(),
                excluded = state.excludedFamilies.map { it.raw }.toSet(),
                onSelectedChange = { id, selected ->
                    openPanel = null
                    onAction(EncyclopediaAction.FamilyToggled(ItemFamily.valueOf(id), selected))
                },
                onExcludedChange = { id, excluded ->
                    openPanel = null
                    onAction(EncyclopediaAction.FamilyExcluded(ItemFamily.valueOf(id), excluded))
                },
                onOpenPanel = { openPanel = if (openPanel == OpenPanel.Types(EquipmentSlot.Head)) null else OpenPanel.Types(EquipmentSlot.Head) },
                displayLabel = displayFamilyLabel
            )
            TriStatePillWithValue(
                label = "Position",
                options = EquipmentSlot.displayOrder.map { formatLabel(it.name) to it.name },
                selected = state.selectedSlots.map { it.name }.toSet(),
                excluded = state.excludedSlots.map { it.name }.toSet(),
                onSelectedChange = { id, selected ->
                    openPanel = null
                    onAction(EncyclopediaAction.SlotToggled(EquipmentSlot.valueOf(id), selected))
                },
                onExcludedChange = { id, excluded ->
                    openPanel = null
                    onAction(EncyclopediaAction.SlotExcluded(EquipmentSlot.valueOf(id), excluded))
                },
                onOpenPanel = { id -> openPanel = OpenPanel.Types(EquipmentSlot.valueOf(id)) },
                displayLabel = displaySlotLabel
            )
        }
        if (!watchlist) DifficultyRail(state)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth().weight(1f)) {
            // While filters are idle or an error is shown, the list is empty, including the "more"
            // footer.
            if (!state.showFilterIdle && !state.showError) {
                // Rows are keyed by id so row state follows the item when the list reorders.
                // Compose's LazyColumn rejects duplicate keys, so ids must be unique within rows.
                items(state.rows, key = { it.id }) { row ->
                    ResultRow(
                        row = row,
                        fmt = state.formattedNumbers[row.id],
                        difficultyRatio = state.difficultyRatio,
                        followed = row.id in state.followedItemIds,
                        pinned = row.id == state.pinnedItemId,
                        onToggleFollow = { onAction(EncyclopediaAction.FollowToggled(row.id)) },
                        onPin = { onAction(EncyclopediaAction.ItemPinned(row.id)) },
                        onAppearance = { onAction(EncyclopediaAction.AppearanceShown(row.id)) },
                        onMount = { onAction(EncyclopediaAction.MountShown(row.id)) },
                        onClick = { onRowClick(row.id) }
                    )
                }
                // The footer appears only when some results were left out of rows.
                if (state.moreCount > 0) {
                    item {
                        Text(
                            "… ${state.moreCount} objets de plus",
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
        if (!watchlist) BottomStrip(state, onAction, Modifier.fillMaxWidth())
    }
    when (openPanel) {
        OpenPanel.ResourceTypes -> ResourceTypePopup(
            state,
            onAction,
            onDismiss = { openPanel = null }
        )

        // The appearance filter has no popup of its own.
        OpenPanel.AppearanceTypes -> Unit

        is OpenPanel.Types -> SlotTypePopup(
            state,
            (openPanel as OpenPanel.Types).slot,
            onAction,
            onDismiss = { openPanel = null }
        )

        OpenPanel.Characteristics -> CharacteristicPopup(state, onAction, onDismiss = { openPanel = null })

        null -> Unit
    }
}
private val SPLIT_SLOTS = setOf(EquipmentSlot.Shield, EquipmentSlot.Cloak)

/** Approximate left edge (dp) of the slot's chip, the anchor for the types panel;
 *  each split slot before it widens the row. */
private fun slotAnchorOffset(slot: EquipmentSlot): Int {
    // The slot must be in displayOrder. An index of -1 would make take(-1) throw
    // IllegalArgumentException.
    val index = EquipmentSlot.displayOrder.indexOf(slot)
    // Only split slots before this one count, so the slot's own membership never shifts its own
    // anchor.
    val heightSteps = EquipmentSlot.displayOrder.take(index).count { it in SPLIT_SLOTS }
    // Example: at index 3, with one split slot among the first three, the offset is 308 + 3 * 38 +
    // 17 = 439 dp.
    return 308 + index * 38 + heightSteps * 17
}

/**
 * Popup panel placed under its anchor, shifted right by [offsetX] dp. Where that would overflow
 * the right window edge, the popup is pulled back inside it, keeping an 8dp margin on both sides.
 */
@Composable
private fun AnchoredPanel(offsetX: Int, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // PopupPositionProvider works in pixels, so the dp shift and margin are converted with the
    // current density.
    val shiftPx = with(density) { offsetX.dp.roundToPx() }
    val marginPx = with(density) { 8.dp.roundToPx() }
    // Pixel values are the keys, so a density change or a new offset rebuilds the provider instead
    // of keeping stale positions.
    val provider = remember(shiftPx, marginPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                val fitX = windowSize.width - popupContentSize.width - marginPx
                // fitX is applied before the left margin, so when the popup is wider than the
                // window minus both margins, the left margin wins and the right side overflows.
                // Example: window 1080px, popup 400px, margin 24px gives fitX 656, so an anchor at
                // 100 plus a shift of 900 lands at 656.
                val x = (anchorBounds.left + shiftPx).coerceAtMost(fitX).coerceAtLeast(marginPx)
                // The top edge is the anchor's bottom, so the panel sits directly below it. Layout
                // direction is not used, so the shift is always to the right.
                return IntOffset(x, anchorBounds.bottom)
            }
        }
    }
    // Focusable so a tap outside the popup dismisses the panel instead of reaching what sits underneath.
    Popup(
        popupPositionProvider = provider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) { content() }
}
