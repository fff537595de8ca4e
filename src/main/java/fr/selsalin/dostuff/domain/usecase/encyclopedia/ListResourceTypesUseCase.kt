/*
 * Lists resource types as a callable object, returning the repository's Outcome unchanged, with no
 * filtering here.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ResourceType
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class ListResourceTypesUseCase(private val repository: EncyclopediaRepository) {
    suspend operator fun invoke(): Outcome<List<ResourceType>> = repository.resourceTypes()
}
