package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
private fun MinimumSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
        // With no minimums the heading is skipped, leaving only the picker toggle.
        if (state.minimums.isNotEmpty()) ValueColumnHeading("au moins")
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
            // Each row's callback is remembered per id and onAction, so recomposition hands
            // StatRow the same lambda instance instead of a fresh one.
            state.minimums.forEach { (id, min) ->
                val onMinusStable = remember(onAction, id) { { onAction(CalculatorAction.ToggleMinimum(id)) } }
                StatRow(
                    characteristicId = id,
                    state = state,
                    onRemove = onMinusStable,
                    prefix = "≥",
                ) { minimumTrailing(min, onAction, id) }
            }
        }
        val pickerOpsState = state.isMinimumPickerOpen
        val pickerOpsStr = "Imposer une statistique"
        val toggleState = remember(onAction) { { onAction(CalculatorAction.ToggleMinimumPicker) } }
        PickerToggle(pickerOpsState, pickerOpsStr, toggleState)
        if (state.isMinimumPickerOpen) {
            // Ids that already hold a minimum are passed to the grid.
            val keysState = state.minimums.keys
            val innerState = remember(onAction) { { id: Int -> toggleMinimum(onAction, id) } }
            AddGrid(state, keysState, innerState)
        }
    }
}
