package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.organism.PickerFilterBar
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels

// Picker for a pinned loadout position: title, filter bar and the results below.
@Composable
private fun PickerPane(
    state: CalculatorUiState,
    at: LoadoutPosition,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed only on the inputs of toThresholdGroups, so typing in the search field does not
    // rebuild the threshold groups.
    val groups = remember(
        state.characteristics,
        state.characteristicIcons,
        state.filters.thresholds,
        state.effectTemplates,
    ) {
        StuffLabels.toThresholdGroups(
            catalog = state.characteristics,
            icons = state.characteristicIcons,
            selected = state.filters.thresholds,
            templates = state.effectTemplates,
        )
    }
    Column(modifier = modifier.background(AppTheme.colors.surface)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                start = AppTheme.spacing.medium,
                end = AppTheme.spacing.medium,
                top = AppTheme.spacing.medium,
            ),
        ) {
            AppText(
                text = CalculatorLabels.pinTitle(at),
                style = AppTheme.typography.titleSmall,
                maxLines = 1,
            )
            AppText(
                text = "L'objet choisi est imposé à cette position ; la preuve cherche le reste autour.",
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
                maxLines = 1,
            )
        }

        // Each callback is remembered against onAction, so the bar gets the same lambda instances
        // across recompositions until onAction changes. A null levels range passes null for both
        // bounds.
        PickerFilterBar(
            searchText = state.searchText,
            typeOptions = StuffLabels.toTypeOptions(state.typesOfPickedSlot.map { it.name }, state.itemIcons),
            selectedTypes = state.selectedTypes,
            minLevel = state.filters.levels?.first,
            maxLevel = state.filters.levels?.last,
            thresholdGroups = groups,
            onSearchChange = remember(onAction) { { text: String -> onAction(CalculatorAction.SearchChanged(text)) } },
            onFilterText = remember(onAction) { { text: String -> onAction(CalculatorAction.FilterTextChanged(text)) } },
            onLevelsChanged = remember(onAction) { { low: Int?, high: Int? -> onAction(CalculatorAction.LevelRangeChanged(low, high)) } },
            onThresholdChanged = remember(onAction) { { id: Int, min: Int? -> onAction(CalculatorAction.CharacteristicThresholdChanged(id, min)) } },
            onClear = remember(onAction) { { onAction(CalculatorAction.ClearFilters) } },
            onClose = remember(onAction) { { onAction(CalculatorAction.ClosePicker) } },
            modifier = Modifier.padding(AppTheme.spacing.medium),
            exclusions = { ExclusionParsing(text = state.filters.textFilters, onChanged = remember(onAction) { { text: String -> onAction(CalculatorAction.FilterTextChanged(text)) } }) },
            showTypeFilter = true,
            slotOfPickedItem = at,
        )
        AppDivider()
        // weight(1f) gives the results whatever height is left after the header, filter bar and
        // divider, so only this part grows or shrinks with the pane.
        PickerResults(state = state, onAction = onAction, modifier = Modifier.weight(1f).fillMaxWidth())
    }
}
