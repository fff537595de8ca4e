package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.organism.ItemPickerGrid
import fr.selsalin.dostuff.designsystem.organism.ItemPickerPanel
import fr.selsalin.dostuff.designsystem.organism.PickerEntry
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.presentation.page.stuff.PickerMode

@Composable
private fun PickerResults(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        // Per-item stats memo; resets only when the candidate or stat tables change.
        val statsCache = remember(state.candidates, state.characteristics, state.effectTemplates) {
            mutableMapOf<Int, ItemStatsResult?>()
        }
        // Pure data for the item grid.
        val entries = state.candidates.map {
            PickerEntry(id = it.id, iconId = it.iconId, name = it.name, level = it.level)
        }
        val onHover: (Int?) -> Unit = remember(onAction) { { onAction(CalculatorAction.HoverResult(it)) } }
        // Keyed on the whole state so the lookup reads the current candidates, at the cost of a
        // new lambda on every state change.
        val onPick: (Int) -> Unit = remember(state, onAction) {
            {
                // An id with no matching candidate sends no action.
                state.candidates.firstOrNull { c -> c.id == it }?.let { item ->
                    onAction(CalculatorAction.PickResult(item))
                }
            }
        }
        // Both pickers take weight 1 to fill the width left beside the optional preview.
        when (state.pickerMode) {
            // Only the grid gets per-item stats, so the cache fills only in grid mode.
            PickerMode.GRID -> ItemPickerGrid(
                items = entries,
                itemIcons = state.itemIcons,
                activeId = state.hoveredItemId,
                statsOf = remember(statsCache, state) { { id -> statsAccessor(statsCache, state)(id) } },
                onHover = onHover,
                onPick = onPick,
                modifier = Modifier.weight(1f),
            )
            else -> ItemPickerPanel(
                items = entries,
                itemIcons = state.itemIcons,
                activeId = state.hoveredItemId,
                onHover = onHover,
                onPick = onPick,
                modifier = Modifier.weight(1f),
            )
        }
        // Card preview only in list mode.
        val preview = if (state.pickerMode == PickerMode.LIST) state.hoveredItem else null
        preview?.let {
            // The divider is drawn only with a preview, so modes other than list end at the
            // picker.
            AppVerticalDivider()
            Box(Modifier.padding(AppTheme.spacing.medium), contentAlignment = Alignment.TopStart) { ItemCard(it, state) }
        }
    }
}
