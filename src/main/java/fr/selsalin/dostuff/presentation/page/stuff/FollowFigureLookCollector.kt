/*
 * Loads each emitted figure look with its idle animations and stores the result as the state's
 * animated figure.
 */
package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.figure.FigureAnimations
import fr.selsalin.dostuff.domain.model.figure.FigureLook

import kotlinx.coroutines.flow.FlowCollector

internal class FollowFigureLookCollector(private val viewModel: StuffViewModel) : FlowCollector<FigureLook?> {
    override suspend fun emit(look: FigureLook?) {
        // A null look or a failed load both yield null, which clears the animated figure.
        val figure = look?.let { liveLook ->
            viewModel.loadFigure(liveLook, FigureAnimations.idleOf(liveLook)).getOrNull()
        }
        viewModel.updateState { it.copy(animatedFigure = figure) }
    }
}
