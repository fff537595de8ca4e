/*
 * Copies each EncyclopediaAvailability emission into the DamageViewModel state and calls
 * onCatalogueReady when a Ready value arrives while the state was not yet ready.
 */
package fr.selsalin.dostuff.presentation.page.damage

import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import kotlinx.coroutines.flow.FlowCollector

internal class StartAvailabilityCollector(private val viewModel: DamageViewModel) : FlowCollector<EncyclopediaAvailability> {
    override suspend fun emit(value: EncyclopediaAvailability) {
        // Read before updateState so the check reflects the state prior to this emission; if it
        // already reported ready, onCatalogueReady is not called again.
        val wasReady = viewModel.state.value.isCatalogueReady
        viewModel.updateState { current -> current.copy(availability = value) }
        if (!wasReady && value is EncyclopediaAvailability.Ready) viewModel.onCatalogueReady()
    }
}
