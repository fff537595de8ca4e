package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the catalogue availability into the state, and calls onCatalogueReady once it becomes ready. */
internal class AvailabilityCollector(private val viewModel: StuffViewModel) : FlowCollector<EncyclopediaAvailability> {
    override suspend fun emit(availability: EncyclopediaAvailability) {
        val nowReady = availability is EncyclopediaAvailability.Ready
        // Read before the update so it reflects the prior state; onCatalogueReady runs only when
        // that was not ready.
        val wasReady = viewModel.state.value.isCatalogueReady
        viewModel.updateState { it.copy(availability = availability) }
        if (nowReady && !wasReady) viewModel.onCatalogueReady()
    }
}
