package fr.selsalin.dostuff.presentation.page.builds

import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collecte la liste des builds pour le [BuildsViewModel] : met à jour l'état, puis charge
 * le lexique, les illustrations d'objets et les Figures à l'aide du [FigureCatalog].
 */
internal class BuildsCollector(
    private val viewModel: BuildsViewModel,
    private val catalog: FigureCatalog,
) : FlowCollector<List<SavedBuild>> {

    /**
     * Runs on every emitted list, so artwork and Figures are requested again whenever the saved
     * builds change.
     */
    override suspend fun emit(builds: List<SavedBuild>) {
        // L'état est publié avant le chargement des illustrations.
        viewModel.updateState { state -> state.copy(builds = builds, isLoaded = true) }
        // Le lexique n'est chargé que s'il ne l'est pas déjà.
        if (viewModel.state.value.characteristics.isEmpty()) {
            // Empty characteristics count as not loaded, so a lexicon without characteristics is
            // requested on every emission.
            viewModel.loadLexicon()
        }
        viewModel.loadItemArtwork(builds)
        viewModel.loadFigures(builds, catalog)
    }
}
