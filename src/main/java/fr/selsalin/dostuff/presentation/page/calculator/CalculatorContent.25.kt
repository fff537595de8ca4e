package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.molecule.IconToggleButton
import fr.selsalin.dostuff.designsystem.organism.ThresholdGroup

/** Adds one toggle per [CalculatorLabels.PICKABLE] characteristic, showing its icon and name. */
@Composable
private fun FlowRowScope.AddGridItems(
    state: CalculatorUiState,
    selected: Set<Int>,
    onToggle: (Int) -> Unit,
) {
    // Toggles appear in `PICKABLE` order.
    CalculatorLabels.PICKABLE.forEach { id ->
        IconToggleButton(
            icon = state.characteristicIcons[id],
            contentDescription = CalculatorLabels.nameOf(id, state.characteristics),
            isSelected = id in selected,
            onClick = { onToggle(id) },
        )
    }
}

/** Adds the toggles of one threshold group; percentage options get a `%` suffix. */
@Composable
private fun FlowRowScope.AddGridGroupItems(
    group: ThresholdGroup,
    selected: Set<Int>,
    onToggle: (Int) -> Unit,
) {
    // Selection is keyed by characteristic id, so an option sharing an id with a grid toggle shows
    // and flips the same selection.
    group.options.forEach { option ->
        IconToggleButton(
            icon = option.icon,
            contentDescription = option.label,
            isSelected = option.characteristicId in selected,
            onClick = { onToggle(option.characteristicId) },
            suffix = "%".takeIf { option.isPercentage },
        )
    }
}

/**
 * Each helper wraps one changed value in its `CalculatorAction` and forwards it to `onAction`.
 */
private fun forgeEnabledChanged(
    onAction: (CalculatorAction) -> Unit,
    enabled: Boolean,
) {
    onAction(CalculatorAction.SetForgeEnabled(enabled))
}

private fun forgeMaximumWeightChanged(
    onAction: (CalculatorAction) -> Unit,
    value: Int,
) {
    onAction(CalculatorAction.SetForgeMaximumWeight(value))
}

private fun transcendenceEnabledChanged(
    onAction: (CalculatorAction) -> Unit,
    enabled: Boolean,
) {
    onAction(CalculatorAction.SetTranscendenceEnabled(enabled))
}

private fun allowSubstitutesChanged(
    onAction: (CalculatorAction) -> Unit,
    enabled: Boolean,
) {
    onAction(CalculatorAction.SetAllowSubstitutes(enabled))
}

private fun assumeExternalChanged(
    onAction: (CalculatorAction) -> Unit,
    enabled: Boolean,
) {
    onAction(CalculatorAction.SetAssumeExternal(enabled))
}

private fun excludedToggled(
    onAction: (CalculatorAction) -> Unit,
    item: ExternalItem,
    checked: Boolean,
) {
    // The action carries only the item id, so whoever handles `ToggleExcluded` decides the new
    // state, not `checked`.
    onAction(CalculatorAction.ToggleExcluded(item.itemId))
}

/**
 * Lays out the result pane. When [state] has stats and the pane is at least
 * [SheetPaneWidth] + [BoardPaneWidth] wide, the board, a divider and the statistics column
 * (at [SheetPaneWidth]) sit side by side. Otherwise the board fills the pane and receives
 * the stats as `sheetUnder`.
 */
@Composable
private fun BoxWithConstraintsScope.ResultPaneContent(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    val stats = state.stats
    // Both conditions must hold for the side-by-side layout. Without stats, the board fills the
    // pane even when it is wide, and `sheetUnder` is null.
    if (stats != null && maxWidth >= SheetPaneWidth + BoardPaneWidth) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight gives the board whatever width is left after the divider and the
            // fixed-width statistics column.
            BoardColumn(state, onAction, Modifier.weight(1f))
            AppVerticalDivider()
            SheetColumn(
                state,
                stats,
                Modifier.width(SheetPaneWidth).fillMaxHeight(),
            )
        }
    } else {
        // `stats` may be null here, and then the board shows no sheet below it.
        BoardColumn(state, onAction, Modifier.fillMaxSize(), sheetUnder = stats)
    }
}
