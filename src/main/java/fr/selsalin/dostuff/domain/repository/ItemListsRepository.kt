/*
 * Pairs a live stream of the item lists with an update driven by a transform.
 */
package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ItemLists
import kotlinx.coroutines.flow.Flow

/** User-defined item lists. */
interface ItemListsRepository {
    fun observe(): Flow<ItemLists>
    /**
     * The transform maps one ItemLists value to another, and the call returns an ItemLists inside
     * an Outcome.
     */
    suspend fun update(transform: (ItemLists) -> ItemLists): Outcome<ItemLists>
}
