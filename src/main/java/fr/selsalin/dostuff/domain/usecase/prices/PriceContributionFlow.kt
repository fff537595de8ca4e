/*
 * Exposes the preferences flow as a Boolean flow by wrapping each collector in
 * PriceContributionCollector.
 */
package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.model.AppPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the live preferences flow to its `priceContribution` opt-in. */
internal class PriceContributionFlow(
    private val source: Flow<AppPreferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a fresh collection of the source and suspends until that
        // collection completes.
        source.collect(PriceContributionCollector(collector))
    }
}
