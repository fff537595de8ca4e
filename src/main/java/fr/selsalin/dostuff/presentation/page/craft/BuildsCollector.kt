package fr.selsalin.dostuff.presentation.page.craft

import fr.selsalin.dostuff.domain.model.build.SavedBuild
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collecteur de la liste des builds : choisit un build à afficher et
 * recharge seulement si le build affiché change en substance.
 *
 * Habille `builds.collect { ... }` à partir de `CraftViewModel.start()`.
 */
internal class BuildsCollector(
    private val viewModel: CraftViewModel,
) : FlowCollector<List<SavedBuild>> {
    override suspend fun emit(builds: List<SavedBuild>) {
        viewModel.updateState { it.copy(builds = builds, isLoaded = true) }
        // The selected build is shown first. If it is no longer in the list, the first build is
        // used. An empty list gives null.
        val build = builds.firstOrNull { builds ->
            builds.id == viewModel.state.value.selectedBuildId
        } ?: builds.firstOrNull()
        if (build == null) {
            viewModel.loadGeneration++
            viewModel.loadedBuildId = null
            viewModel.loadedItemIds = null
            viewModel.worn = emptyList()
            viewModel.recipes = emptyList()
            viewModel.resources = emptyList()
            viewModel.updateState {
                it.copy(
                    selectedBuildId = null,
                    items = emptyList(),
                    retainedItemIds = emptySet(),
                    plan = null,
                )
            }
            // Aucun build : les prix sont rafraîchis de force.
            viewModel.refreshPrices(clear = true)
        } else if (build.id != viewModel.loadedBuildId || build.itemIds != viewModel.loadedItemIds) {
            viewModel.load(build.id)
        }
    }
}
