/*
 * Exposes the repository's item-list stream as a use case; the call does not suspend and returns
 * that Flow as is.
 */
package fr.selsalin.dostuff.domain.usecase.itemlists

import fr.selsalin.dostuff.domain.model.ItemLists
import fr.selsalin.dostuff.domain.repository.ItemListsRepository
import kotlinx.coroutines.flow.Flow

/** Observes the followed and banned item lists. */
class ObserveItemListsUseCase(private val repository: ItemListsRepository) {
    operator fun invoke(): Flow<ItemLists> = repository.observe()
}
