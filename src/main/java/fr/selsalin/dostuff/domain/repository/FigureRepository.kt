package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.domain.model.figure.FigureLook

/**
 * Composes characters from a look plus an animation named by a string.
 */
interface FigureRepository {
    /** Composes the character described by [look], playing [animation]. */
    suspend fun load(
        look: FigureLook,
        animation: String,
    ): Outcome<Figure>
}
