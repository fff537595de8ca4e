package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.IconToggleButton
import fr.selsalin.dostuff.designsystem.molecule.filterGroupContentHeight
import fr.selsalin.dostuff.designsystem.theme.AppIcons

private fun levelFilterAction(
    onAction: (StuffAction) -> Unit,
    low: Int?,
    high: Int?,
) {
    onAction(StuffAction.SetLevelFilter(low, high))
}

private fun thresholdAction(
    onAction: (StuffAction) -> Unit,
    id: Int,
    min: Int?,
) {
    onAction(StuffAction.SetThreshold(id, min))
}

@Composable
private fun PickerModePicker(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    PickerMode.entries.forEach { mode ->
        IconToggleButton(
            null,
            drawable = if (mode ==
                PickerMode.LIST
            ) AppIcons.listView else AppIcons.gridView,
            contentDescription = StuffLabels.labelOf(mode),
            selected = state.pickerMode == mode,
            height = filterGroupContentHeight,
            onClick = remember(onAction, mode.ordinal) {
                { onAction(StuffAction.SetPickerMode(mode)) }
            },
        )
    }
}

@Composable
private fun PickerFiltersCard(state: StuffUiState, onAction: (StuffAction) -> Unit) {
    FilterGroup(label = "Affichage") {
        PickerModePicker(state, onAction)
    }
}

private fun equipCandidateAction(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    id: Int,
) {
    // An id not among the candidates is ignored.
    state.candidates.firstOrNull { it.id == id }?.let { onAction(StuffAction.Equip(it)) }
}

private fun cachedStatsFor(
    statsCache: MutableMap<Int, List<DetailStat>>,
    state: StuffUiState,
    id: Int,
): List<DetailStat> {
    // A missing id also stores an empty list, and entries are keyed by id alone, so they are never
    // recomputed for a later state until the map is cleared.
    return statsCache.getOrPut(id) {
        state.candidates.firstOrNull { it.id == id }?.let { item ->
            statsOf(item, state)
        } ?: emptyList()
    }
}

private fun hoverCandidateAction(
    onAction: (StuffAction) -> Unit,
    state: StuffUiState,
    id: Int?,
) {
    // A null or unknown id yields null, so this clears the hovered item.
    val hovered = state.candidates.firstOrNull { it.id == id }
    onAction(StuffAction.HoverItem(hovered))
}

private fun hoverEnteredAction(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    id: Int?,
) {
    // Unlike hoverCandidateAction, an unknown or null id sends nothing and leaves the current
    // hover as is.
    state.candidates.firstOrNull { it.id == id }?.let { hovered ->
        onAction(StuffAction.HoverItem(hovered))
    }
}
