/*
 * Declares one suspending call that returns the catalogue wrapped in an Outcome.
 */
package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.figure.FigureCatalog

/** The game's character-model catalogue. */
interface FigureCatalogRepository {
    suspend fun catalog(): Outcome<FigureCatalog>
}
