package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.figure.FigureAnimations
import fr.selsalin.dostuff.domain.model.figure.FigureLook

import kotlinx.coroutines.flow.FlowCollector

// ==================== Class ====================

/**
 * Loads the figure for each emitted [FigureLook] in its idle animation and stores it
 * in the UI state. A null look, or a failed load, clears the figure.
 */
internal class FigureLookCollector(private val viewModel: CalculatorViewModel) : FlowCollector<FigureLook?> {
    override suspend fun emit(look: FigureLook?) {
        // A failed load also gives null, so the figure from an earlier look is cleared rather than
        // kept.
        val figure = when (look) {
            null -> null
            else -> viewModel.loadFigure(look, FigureAnimations.idleOf(look)).getOrNull()
        }
        // The state is written only after the load returns, so each look is stored before the next
        // is handled.
        viewModel.updateState { state ->
            state.copy(animatedFigure = figure)
        }
    }
}
