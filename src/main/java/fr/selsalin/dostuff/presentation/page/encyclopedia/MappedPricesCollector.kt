/*
 * Reduces each UI state to the followed prices that matter for the current view. It pairs them
 * with the state's effect templates and passes the pair downstream.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.prices.ItemPriceLookup
import kotlinx.coroutines.flow.FlowCollector

internal class MappedPricesCollector(private val downstream: FlowCollector<Pair<Map<Int, ItemPriceLookup>, Map<Int, EffectTemplate>>>) : FlowCollector<EncyclopediaUiState> {
    override suspend fun emit(value: EncyclopediaUiState) {
        // Only followed items that are part of the current results keep their price.
        val prices = if (value.isWatchlist && value.isVisible) {
            // Building a set keeps each id membership test constant time.
            val equipmentIds = value.results.map { it.id }.toSet()
            value.followedPrices.filterKeys { id ->
                id in value.followedItemIds && id in equipmentIds
            }
        } else {
            // Outside a visible watchlist, downstream still gets an emission, but with an empty
            // price map.
            emptyMap()
        }
        downstream.emit(prices to value.effectTemplates)
    }
}
