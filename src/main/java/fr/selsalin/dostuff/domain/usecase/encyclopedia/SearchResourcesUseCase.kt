/*
 * Searches resource items by handing an ItemQuery to the encyclopedia repository and returning its
 * Outcome without filtering or mapping.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.ResourceItem
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class SearchResourcesUseCase(private val repository: EncyclopediaRepository) {

    suspend operator fun invoke(query: ItemQuery): Outcome<List<ResourceItem>> =
        repository.searchResources(query)
}
