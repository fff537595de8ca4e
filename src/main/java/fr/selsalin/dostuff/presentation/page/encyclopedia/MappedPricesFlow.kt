/*
 * Exposes a UI state flow as a flow of price and template pairs. Each collect starts a new
 * collection of the source, and every state is mapped through MappedPricesCollector.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.prices.ItemPriceLookup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedPricesFlow(private val source: Flow<EncyclopediaUiState>) : Flow<Pair<Map<Int, ItemPriceLookup>, Map<Int, EffectTemplate>>> {

    override suspend fun collect(collector: FlowCollector<Pair<Map<Int, ItemPriceLookup>, Map<Int, EffectTemplate>>>) {
        source.collect(MappedPricesCollector(collector))

    }
}
