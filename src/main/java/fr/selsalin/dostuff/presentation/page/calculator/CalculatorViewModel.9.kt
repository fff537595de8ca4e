/*
 * Manages the calculator page's state, held as an immutable CalculatorUiState and replaced with
 * copies. The loader functions fetch class portraits, the current class figure and emblem, and
 * external-condition items, then write their results through updateState. The action handlers take
 * the current state and return a new copy, so they only change the fields they set.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveLine
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeights
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.launch

class CalculatorViewModel(
    private val searchEquipment: SearchEquipmentUseCase,
    private val loadAsset: LoadGameAssetUseCase,
) : MviViewModel<CalculatorUiState, CalculatorAction, CalculatorEffect>(
    initialState = CalculatorUiState(characterClass = CharacterClass.FecaIop)
) {

    /** Load the head portrait of every breed for the current gender. */
    private fun loadClassPortraits() {
        viewModelScope.launch {
            val female = state.value.gender == Gender.FEMALE
            // mapNotNull drops every breed whose head asset fails to load, so the map holds only
            // the portraits that actually loaded.
            val portraits = CharacterClass.entries.mapNotNull { character ->
                loadAsset(GameAsset.classHead(character.breedId, female))
                    .getOrNull()?.let { bytes -> character.breedId to bytes }
            }
            // An empty result leaves any earlier portraits in place rather than clearing them.
            if (portraits.isNotEmpty()) {
                updateState { it.copy(classPortraits = portraits.toMap()) }
            }
        }
    }

    /** Load the figure and the emblem of the current class. */
    private fun loadClassFigure() {
        viewModelScope.launch {
            // The breed and gender are read once when the coroutine starts, so the loaded assets
            // match those values even if the state changes while loading.
            val breedId = state.value.characterClass.breedId
            val female = state.value.gender == Gender.FEMALE
            // Prefers the full-body illustration and falls back to the head portrait.
            val figure = (loadAsset(GameAsset.classBody(breedId, female)).getOrNull()
                ?: loadAsset(GameAsset.classHead(breedId, female)).getOrNull())
            // The emblem depends only on the breed, not on the gender.
            val emblem = loadAsset(GameAsset.classSymbol(breedId)).getOrNull()
            // Both fields are replaced even when they are null, so a failed load clears the
            // previous figure or emblem.
            updateState { it.copy(classFigure = figure, classEmblem = emblem) }
        }
    }

    /** Load the catalog items whose condition depends on an external context for the toggles. */
    private suspend fun loadExternalItems() {
        // The default query is used, and a failed search becomes an empty list, which clears
        // externalItems.
        searchEquipment(ItemQuery())
            .getOrNull()
            .orEmpty()
            .filter { CalculatorLabels.hasExternalCondition(it.condition) }
            .sortedBy { it.name }
            .map { ExternalItem(it.id, it.name, CalculatorLabels.externalDetail(it.condition), false) }
            .let { external -> updateState { it.copy(externalItems = external) } }
    }

    /**
     * Only the results and the selection are reset; the objective lines stay as they are.
     */
    private fun onActionClear(current: CalculatorUiState) =
        current.copy(results = emptyList(), selectedResult = null)

    private fun onActionToggleObjective(
        action: CalculatorAction.ToggleObjective,
        current: CalculatorUiState,
    ): CalculatorUiState {
        val present = current.objective.any { it.characteristicId == action.characteristicId }
        // Toggling matches on characteristicId: removal drops every line with that id, while
        // adding appends a single line at the end with the default weight for the current
        // weighting.
        val objective = if (present) {
            current.objective.filterNot { it.characteristicId == action.characteristicId }
        } else {
            current.objective + ObjectiveLine(
                action.characteristicId,
                ObjectiveWeights.defaultFor(action.characteristicId, current.defaults.objectiveWeighting),
            )
        }
        return current.copy(objective = objective)
    }

    /**
     * The from and to values are passed unchanged to moved, which builds the reordered list.
     */
    private fun onActionMoveObjective(
        action: CalculatorAction.MoveObjective,
        current: CalculatorUiState,
    ) = current.copy(objective = moved(current.objective, action.from, action.to))
}
