/*
 * Stores every availability update in the view model state. Only on the change into Ready does it
 * add the equipment item count to the family totals, load characteristics and schedule a search.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.ItemFamily
import kotlinx.coroutines.flow.FlowCollector

internal class AvailabilityCollector(private val viewModel: EncyclopediaViewModel) :
    FlowCollector<EncyclopediaAvailability> {
    override suspend fun emit(availability: EncyclopediaAvailability) {
        // Read before the state update, so a repeated Ready emission does not run the setup again.
        val wasReady = viewModel.currentState.availability is EncyclopediaAvailability.Ready
        viewModel.updateState { it.copy(availability = availability) }
        if (availability is EncyclopediaAvailability.Ready && !wasReady) {
            viewModel.updateState {
                it.copy(familyTotals = it.familyTotals + (ItemFamily.EQUIPMENT to availability.itemCount))
            }
            viewModel.loadCharacteristics()
            viewModel.scheduleSearch(false)
        }
    }
}
