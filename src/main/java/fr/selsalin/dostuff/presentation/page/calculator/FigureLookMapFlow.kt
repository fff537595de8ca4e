package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import fr.selsalin.dostuff.domain.model.figure.FigureLook

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// ==================== Class ====================

/**
 * The UI state mapped to the [FigureLook] composed from its figure build and the catalog.
 */
class FigureLookMapFlow(private val upstream: Flow<CalculatorUiState>, private val viewModel: CalculatorViewModel, private val catalog: FigureCatalog) : Flow<FigureLook?> {
    /**
     * Each collect wraps the collector in a fresh FigureLookMapCollector sharing one view model
     * and catalog.
     */
    override suspend fun collect(collector: FlowCollector<FigureLook?>) {
        upstream.collect(
            FigureLookMapCollector(collector, viewModel, catalog)
        )
    }
}
