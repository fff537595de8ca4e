/*
 * Searches appearance items by handing an ItemQuery to the encyclopedia repository and returning
 * its Outcome as is, with no filtering or mapping.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppearanceItem
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class SearchAppearanceUseCase(private val repository: EncyclopediaRepository) {

    suspend operator fun invoke(query: ItemQuery): Outcome<List<AppearanceItem>> =
        repository.searchAppearance(query)
}
