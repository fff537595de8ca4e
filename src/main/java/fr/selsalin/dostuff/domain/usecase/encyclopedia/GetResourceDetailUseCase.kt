/*
 * Exposes the resource lookup by id as a callable object, returning the repository's Outcome
 * without any change.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ResourceItem
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class GetResourceDetailUseCase(private val repository: EncyclopediaRepository) {
    suspend operator fun invoke(id: Int): Outcome<ResourceItem> = repository.resourceById(id)
}
