/*
 * Loads the encyclopedia facets as a callable object, returning the repository's Outcome without
 * any change.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.EncyclopediaFacets
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class LoadEncyclopediaFacetsUseCase(private val repository: EncyclopediaRepository) {
    suspend operator fun invoke(): Outcome<EncyclopediaFacets> = repository.facets()
}
