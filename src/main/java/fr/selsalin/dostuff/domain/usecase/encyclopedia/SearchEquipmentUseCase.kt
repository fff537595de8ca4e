/*
 * Searches equipment items by passing an ItemQuery to the repository's general search and
 * returning its Outcome unchanged.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository

class SearchEquipmentUseCase(private val repository: EncyclopediaRepository) {

    suspend operator fun invoke(query: ItemQuery): Outcome<List<EquipmentItem>> =
        repository.search(query)
}
