package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import fr.selsalin.dostuff.domain.model.figure.FigureLook

import kotlinx.coroutines.flow.FlowCollector

/**
 * Composes the figure look of each incoming state's build with [catalog] and passes it downstream.
 */
internal class FigureLookMappingCollector(
    private val downstream: FlowCollector<FigureLook?>,
    private val viewModel: StuffViewModel,
    private val catalog: FigureCatalog,
) : FlowCollector<StuffUiState> {
    override suspend fun emit(value: StuffUiState) {
        // Emits once per upstream state, even if the build is unchanged, recomposing the look
        // every time.
        downstream.emit(viewModel.composeFigureLook(value.build, catalog))
    }
}
