/*
 * Writes each price lookup emitted for one followed item into the view model state. It also stamps
 * the current clock time.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.prices.ItemPriceLookup
import kotlinx.coroutines.flow.FlowCollector

internal class FollowedPriceCollector(
    private val viewModel: EncyclopediaViewModel,
    private val id: Int,
) : FlowCollector<ItemPriceLookup> {

    override suspend fun emit(value: ItemPriceLookup) {
        viewModel.updateState {
            it.copy(
                followedPrices = it.followedPrices + (id to value),
                marketNowEpochMilli = viewModel.clock.nowEpochMilli(),
            )
        }
    }
}
