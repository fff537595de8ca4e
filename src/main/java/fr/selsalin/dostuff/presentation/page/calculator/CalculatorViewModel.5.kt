package fr.selsalin.dostuff.presentation.page.calculator

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentItemsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentSetUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.launch

class CalculatorViewModel(
    private val synchronize: SynchronizeEncyclopediaUseCase,
    private val getSet: GetEquipmentSetUseCase,
    private val getItems: GetEquipmentItemsUseCase,
) : MviViewModel<CalculatorUiState, CalculatorEvent, CalculatorEffect>(CalculatorUiState()) {
    // Pins the non-banned items of a set into the loadout, at most slot.capacity per slot,
    // replacing any existing pins of the same items.
    private fun pinSet(setId: Int) {
        viewModelScope.launch {
            val set = getSet(setId).getOrNull() ?: return@launch
            // A failed fetch becomes empty and ends at the emptiness check.
            val fetched = getItems(set.itemIds).getOrNull().orEmpty()
            val items = fetched.filterNot { it.id in currentState.bannedItemIds }
            if (items.isEmpty()) return@launch
            loadItemIcons(items)
            // Indices restart at 0 per slot, so set items replace the first positions of each
            // slot. With capacity 2 and three rings, only the first two land, at 0 and 1.
            val pins = items
                .groupBy { it.slot }
                .flatMap { (slot, slotItems) ->
                    slotItems.take(slot.capacity)
                        .mapIndexed { index, item -> LoadoutPosition(slot, index) to item }
                }
            val movedIds = pins.map { it.second.id }.toSet()
            updateState {
                // Stale pins of these items are dropped first so an item never sits in two
                // positions; then the new pins overwrite whatever held their positions.
                copy(pinned = pinned.filterValues { it.id !in movedIds } + pins)
            }
        }
    }

    private fun fillCatalogue() {
        viewModelScope.launch { synchronize() }
    }
}
