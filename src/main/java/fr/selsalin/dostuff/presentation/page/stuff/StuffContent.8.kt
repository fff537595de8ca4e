package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.organism.ItemPickerGrid
import fr.selsalin.dostuff.designsystem.organism.ItemPickerPanel
import fr.selsalin.dostuff.designsystem.organism.PickerEntry
import fr.selsalin.dostuff.designsystem.organism.PickerFilterBar
import fr.selsalin.dostuff.designsystem.template.PanePadding
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// The picker pane: the search and filter bar, the item grid or list for the current slot,
// and the card for the hovered item.
@Composable
private fun PickerPane(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no slot selected the pane renders nothing, so everything below may rely on a non-null
    // selection.
    val selection = state.selection ?: return
    // The threshold groups are rebuilt only when the catalog, icons, selected thresholds or effect
    // templates change, not on every recomposition.
    val groups = remember(state.characteristics, state.characteristicIcons, state.filters.thresholds, state.effectTemplates) {
        StuffLabels.toThresholdGroups(
            catalog = state.characteristics,
            icons = state.characteristicIcons,
            selected = state.filters.thresholds,
            templates = state.effectTemplates,
        )
    }
    Column(modifier = modifier) {
        PickerFilterBar(
            search = state.searchText,
            types = StuffLabels.toTypeOptions(state.typesOfSelectedSlot.map { it.name }, state.itemIcons),
            selectedTypes = state.selectedTypes,
            minLevel = state.filters.levels?.first,
            maxLevel = state.filters.levels?.last,
            thresholdGroups = groups,
            onSearch = { onAction(StuffAction.SearchChanged(it)) },
            onTypesChange = { name -> onAction(StuffAction.TypeToggled(name)) },
            onLevelsChange = { min, max -> onAction(StuffAction.LevelFilterChanged(min, max)) },
            onThresholdsChange = { min, max -> onAction(StuffAction.ThresholdFilterChanged(min, max)) },
            onClear = { onAction(StuffAction.ClearFilters) },
            onCancel = { onAction(StuffAction.CancelSelection) },
            modifier = Modifier.padding(horizontal = PanePadding, vertical = AppTheme.spacing.small),
            header = {
                state.selection?.let { current ->
                    SlotAvatar(
                        slot = current.slot,
                        itemIcons = state.itemIcons,
                        equippedItemId = state.equippedIds[current.slot],
                        contentDescription = null,
                        size = 36.dp,
                        iconColor = MaterialTheme.colorScheme.primary,
                        onClick = { onAction(StuffAction.CancelSelection) },
                        borderless = true,
                    )
                }
            },
            true,
            selection.slot,
        )
        AppDivider()
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Stats cache, reset whenever the candidates or the data used to resolve stats change.
            val itemsById = remember(state.candidates, state.characteristics, state.effectTemplates) {
                // This starts empty and is filled lazily by statsFor, one entry per item id. A
                // change to any remember key yields a fresh map, so stale stats never outlive
                // their inputs.
                LinkedHashMap<Int, ResolvedStats>()
            }
            val pickerEntries = state.candidates.map {
                PickerEntry(id = it.id, iconId = it.iconId, name = it.name, level = it.level)
            }
            // A pick toggles the item: an id already equipped in any slot is unequipped, otherwise
            // it is equipped. Keying on state rebuilds the lambda whenever the equipped ids
            // change.
            val onPick = remember(state, onAction) {
                { id: Int -> if (state.equippedIds.values.contains(id)) onAction(StuffAction.ItemUnequipped(id)) else onAction(StuffAction.ItemEquipped(id)) }
            }
            if (state.pickerMode == PickerMode.GRID) {
                ItemPickerGrid(
                    items = pickerEntries,
                    itemIcons = state.itemIcons,
                    hoveredId = state.hoveredItemId,
                    statsFor = { id ->
                        state.candidates.find { it.id == id }?.let { item ->
                            itemsById.getOrPut(id) {
                                StuffLabels.toResolvedStats(item, state.characteristics, state.effectTemplates)
                            }
                        }
                    },
                    onLeave = { id -> if (id == state.hoveredItemId) onAction(StuffAction.ItemUnhovered) },
                    onPick = onPick,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                ItemPickerPanel(
                    items = pickerEntries,
                    itemIcons = state.itemIcons,
                    hoveredId = state.hoveredItemId,
                    onHover = { id -> state.candidates.find { it.id == id }?.let { onAction(StuffAction.ItemHovered(id, it)) } },
                    onPick = onPick,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            // The floating card appears only in list mode. Grid mode shows stats through statsFor
            // instead.
            val hovered = state.hoveredItem?.takeIf { state.pickerMode == PickerMode.LIST }
            if (hovered != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(AppTheme.spacing.medium)
                        .pointerInput(Unit) {
                            // Swallow every pointer event so the card does not pass clicks to the list below.
                            awaitPointerEventScope {
                                // This loop never ends on its own. It stops only when the
                                // pointerInput coroutine is cancelled, as the card leaves
                                // composition.
                                while (true) {
                                    // The Initial pass reaches this Box before the card's own
                                    // content, so events are consumed early in dispatch.
                                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                                    ev.changes.forEach { it.consume() }
                                }
                            }
                        },
                ) {
                    ItemCard(
                        item = hovered,
                        state = state,
                    )
                }
            }
        }
    }
}
