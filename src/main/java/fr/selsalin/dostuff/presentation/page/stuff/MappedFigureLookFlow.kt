package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import fr.selsalin.dostuff.domain.model.figure.FigureLook

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps each upstream [StuffUiState] into a [FigureLook]. Delegates to
 * [FigureLookMappingCollector], composing with the supplied [FigureCatalog].
 */
internal class MappedFigureLookFlow(
    private val source: Flow<StuffUiState>,
    private val viewModel: StuffViewModel,
    private val catalog: FigureCatalog,
) : Flow<FigureLook?> {
    override suspend fun collect(collector: FlowCollector<FigureLook?>) {
        // Each collect call wraps its own collector in a new mapping collector, so the flow stays
        // cold and repeatable.
        source.collect(FigureLookMappingCollector(collector, viewModel, catalog))
    }
}
