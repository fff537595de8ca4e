/*
 * Empties one item list through the repository's update function and returns the Outcome of that
 * update.
 */
package fr.selsalin.dostuff.domain.usecase.itemlists

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ItemList
import fr.selsalin.dostuff.domain.model.ItemLists
import fr.selsalin.dostuff.domain.repository.ItemListsRepository

class ClearItemListUseCase(private val repository: ItemListsRepository) {
    /**
     * Any list other than BANNED clears followed; copy keeps the other set as it was.
     */
    suspend operator fun invoke(list: ItemList): Outcome<ItemLists> = repository.update { current ->
        if (list == ItemList.BANNED) current.copy(banned = emptySet()) else current.copy(followed = emptySet())
    }
}
