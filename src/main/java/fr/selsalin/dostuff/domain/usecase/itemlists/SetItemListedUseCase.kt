/*
 * Adds or removes one item id in the banned or followed set through a repository update and
 * returns its Outcome.
 */
package fr.selsalin.dostuff.domain.usecase.itemlists

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ItemList
import fr.selsalin.dostuff.domain.model.ItemLists
import fr.selsalin.dostuff.domain.repository.ItemListsRepository

class SetItemListedUseCase(private val repository: ItemListsRepository) {
    suspend operator fun invoke(list: ItemList, itemId: Int, included: Boolean): Outcome<ItemLists> =
        repository.update { current ->
            val next = if (list == ItemList.BANNED) {
                // Set plus and minus build new sets, so adding a present id or removing an absent
                // one changes nothing.
                if (included) current.banned + itemId else current.banned - itemId
            } else {
                if (included) current.followed + itemId else current.followed - itemId
            }
            // Only the chosen set is replaced; any list other than BANNED writes to followed.
            if (list == ItemList.BANNED) current.copy(banned = next) else current.copy(followed = next)
        }
}
