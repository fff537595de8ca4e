/*
 * Computes offer comparisons for each priced item and stores them in the view model state. The
 * work runs on the default dispatcher, and the finished map then replaces followedMarkets in a
 * single state update.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.prices.ItemPriceLookup
import kotlinx.coroutines.withContext

internal class ComparisonsUpdate(private val viewModel: EncyclopediaViewModel) {
    suspend fun update(pair: Pair<Map<Int, ItemPriceLookup>, Map<Int, EffectTemplate>>) {
            val prices = pair.first
            val templates = pair.second
            val comparisons = withContext(viewModel.dispatchers.default) {
                val compareOffers = viewModel.compareOffers
                prices.mapValues { (_, lookup) ->
                    val price = when (lookup) {
                        is ItemPriceLookup.Found -> lookup.price
                        is ItemPriceLookup.Off -> lookup.price
                        else -> null
                    }
                    // A lookup other than Found or Off has no price. Its item is still compared,
                    // using an empty offer list, and keeps its key in the result.
                    val offers = price?.listing?.offers ?: emptyList()
                    compareOffers(offers, templates)
                }
            }
            viewModel.updateState {
                it.copy(
                    followedMarkets = comparisons,
                )
            }
    }
}
