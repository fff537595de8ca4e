/*
 * Stores each availability emission in the calculator state and calls onCatalogueReady when it
 * arrives as Ready while the state was not yet catalogue-ready.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collecteur de la disponibilité de l'encyclopédie : sur une transition vers
 * [EncyclopediaAvailability.Ready], appelle [CalculatorViewModel.onCatalogueReady].
 */
internal class AvailabilityCollector(
    private val viewModel: CalculatorViewModel,
) : FlowCollector<EncyclopediaAvailability> {
    override suspend fun emit(value: EncyclopediaAvailability) {
        // Read before updateState so the check below sees the prior state, not the one just
        // written.
        val wasReadyBefore = viewModel.state.value.isCatalogueReady
        viewModel.updateState { it.copy(availability = value) }
        if (!wasReadyBefore && value is EncyclopediaAvailability.Ready) {
            viewModel.onCatalogueReady()
        }
    }
}
