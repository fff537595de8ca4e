/*
 * Turns each UI state into the set of item ids to follow, which is empty unless the state is a
 * visible watchlist.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FollowedItemIdsFlow(private val source: Flow<EncyclopediaUiState>) : Flow<Set<Int>> {
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        source.collect { state ->
            val identifiers = if (state.isWatchlist && state.isVisible) state.followedItemIds else emptySet()
            // Emits for every source state, even when the set is unchanged.
            collector.emit(identifiers)
        }
    }
}
