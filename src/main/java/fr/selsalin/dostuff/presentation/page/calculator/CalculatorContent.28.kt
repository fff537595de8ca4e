package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.IconToggleButton
import fr.selsalin.dostuff.designsystem.molecule.filterGroupContentHeight
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.presentation.page.stuff.PickerMode
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels

// Shows the card of the item equipped at the slot named by key; nothing when the key
// is not a position or the slot is empty.
@Composable
private fun BoardSlot(
    state: CalculatorUiState,
    shownBuild: BuildDefinition?,
    invalidNotes: Map<LoadoutPosition, String>,
    key: String) {

    // Without a shown build, the forge falls back to ItemForge.None and transcendence stays null.
    // A null from forgeAt also gives ItemForge.None.
    LoadoutPosition.parse(key)
        ?.let { at -> state.itemAt(at)?.let { item -> at to item } }
        ?.let { (at, item) ->
            ItemCard(
                item = item,
                state = state,
                forge = shownBuild?.forgeAt(at) ?: ItemForge.None,
                transcendence = shownBuild?.transcendenceAt(at),
                invalidNote = invalidNotes[at]
            )
        }
}

private fun search(onAction: (CalculatorAction) -> Unit, query: String) {
    onAction(CalculatorAction.Search(query))
}

private fun toggleType(onAction: (CalculatorAction) -> Unit, type: String) {
    onAction(CalculatorAction.ToggleType(type))
}

private fun setLevelFilter(onAction: (CalculatorAction) -> Unit, low: Int?, high: Int?) {
    onAction(CalculatorAction.SetLevelFilter(low, high))
}

private fun setThreshold(onAction: (CalculatorAction) -> Unit, id: Int, minimum: Int?) {
    onAction(CalculatorAction.SetThreshold(id, minimum))
}

@Composable
private fun PickerFilterContent(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit) {

    FilterGroup(label = "Affichage") {
        // Buttons follow the declaration order of PickerMode. Every mode other than LIST gets the
        // grid icon.
        PickerMode.entries.forEach { mode
            ->
            IconToggleButton(
                null,
                StuffLabels.labelOf(mode),
                state.pickerMode == mode,
                { onAction(CalculatorAction.SetPickerMode(mode)) },
                icon = if (mode == PickerMode.LIST) AppIcons.listView else AppIcons.gridView,
                height = filterGroupContentHeight
            )
        }
    }
}

private fun hoverCandidate(onAction: (CalculatorAction) -> Unit, id: Int?) {
    onAction(CalculatorAction.HoverItem(id))
}

// Pins the candidate with this id, if it is still among the candidates.
private fun pinCandidate(state: CalculatorUiState, onAction: (CalculatorAction) -> Unit, id: Int) {
    state.candidates.firstOrNull { it.id == id }?.let { onAction(CalculatorAction.Pin(it)) }
}

// Stats of the candidate with this id, cached per id; empty when no candidate has it.
private fun candidateStats(
    statsCache: MutableMap<Int, List<DetailStat>>,
    state: CalculatorUiState,
    id: Int
): List<DetailStat> =
    statsCache.getOrPut(id) {
        // The empty list is cached too, and so is any result computed from this state, so the
        // first answer for an id is kept while the map holds it, even if that candidate appears or
        // changes later.
        state.candidates.firstOrNull { it.id == id }?.let { statsOf(it, state) } ?: emptyList()
    }
