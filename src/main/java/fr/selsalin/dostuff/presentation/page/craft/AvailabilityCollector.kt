package fr.selsalin.dostuff.presentation.page.craft

import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import kotlinx.coroutines.flow.FlowCollector

/// Disponibilité de l'encyclopédie : recharge une fois le catalogue prêt.
internal class AvailabilityCollector(
    private val viewModel: CraftViewModel,
) : FlowCollector<EncyclopediaAvailability> {
    override suspend fun emit(availability: EncyclopediaAvailability) {
        // This is read before the update so that only the change to Ready reloads, not every later
        // Ready emission.
        val wasReady = viewModel.state.value.isCatalogueReady
        viewModel.updateState { it.copy(availability = availability) }
        // Quand le catalogue devient prêt, on recharge le build déjà sélectionné.
        if (!wasReady && availability is EncyclopediaAvailability.Ready) {
            val id = viewModel.state.value.selectedBuildId
            // With no build selected, nothing is loaded here.
            if (id != null) viewModel.load(id)
        }
    }
}
