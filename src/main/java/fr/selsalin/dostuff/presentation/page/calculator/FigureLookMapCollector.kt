package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import fr.selsalin.dostuff.domain.model.figure.FigureLook

import kotlinx.coroutines.flow.FlowCollector

// ==================== Class ====================

/**
 * Composes a [FigureLook] from the figure build of each [CalculatorUiState] and the
 * catalog, and forwards it downstream.
 */
class FigureLookMapCollector<T>(private val downstream: FlowCollector<FigureLook?>, private val viewModel: CalculatorViewModel, private val catalog: FigureCatalog) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws ClassCastException for any value that is not a CalculatorUiState.
        val it = value as CalculatorUiState
        // The catalog is the same for every emission, so only the state's figure build changes the
        // look.
        downstream.emit(viewModel.composeFigureLook(viewModel.figureBuild(it), catalog))
    }
}
