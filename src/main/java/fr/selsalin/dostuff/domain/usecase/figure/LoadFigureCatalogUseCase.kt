/*
 * Exposes the repository's catalogue lookup as a callable use case and returns its Outcome
 * unchanged, with no caching or mapping.
 */
package fr.selsalin.dostuff.domain.usecase.figure

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import fr.selsalin.dostuff.domain.repository.FigureCatalogRepository

/** Loads the figure catalogue. */
class LoadFigureCatalogUseCase(private val repository: FigureCatalogRepository) {
    suspend operator fun invoke(): Outcome<FigureCatalog> = repository.catalog()
}
