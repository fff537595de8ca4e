/*
 * Narrows each incoming preferences snapshot to its price-contribution flag and hands it to the
 * wrapped Boolean collector.
 */
package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.model.AppPreferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps a preferences snapshot to its `priceContribution` opt-in. */
internal class PriceContributionCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<AppPreferences> {
    override suspend fun emit(value: AppPreferences) {
        // Equal consecutive flags are not deduplicated here.
        downstream.emit(value.priceContribution)
    }
}
