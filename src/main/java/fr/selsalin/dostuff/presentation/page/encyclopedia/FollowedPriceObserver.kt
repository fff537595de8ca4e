/*
 * Subscribes to price updates for one item id and hands every emission to a
 * FollowedPriceCollector. observe suspends until that flow completes.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.prices.ItemPriceLookup
import kotlinx.coroutines.flow.Flow

internal class FollowedPriceObserver(
    private val viewModel: EncyclopediaViewModel,
    private val id: Int,
) {

    suspend fun observe() {
        val flow: Flow<ItemPriceLookup> = viewModel.observeItemPrice(id)
        flow.collect(
            FollowedPriceCollector(viewModel, id)
        )
    }
}
