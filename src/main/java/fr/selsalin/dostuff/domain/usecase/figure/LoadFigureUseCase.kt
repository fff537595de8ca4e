package fr.selsalin.dostuff.domain.usecase.figure

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.domain.model.figure.FigureLook
import fr.selsalin.dostuff.domain.repository.FigureRepository

/** Loads the figure of a look for the given animation. */
class LoadFigureUseCase(private val repository: FigureRepository) {
    /**
     * Look and animation go straight to the repository, and its Outcome is returned unchanged.
     */
    suspend operator fun invoke(look: FigureLook, animation: String): Outcome<Figure> =
        repository.load(look, animation)
}
