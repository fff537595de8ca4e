/*
 * Removes stale followed prices, then runs one price observer per id. When any id is followed, it
 * also refreshes the clock value every minute. invoke suspends until all of these end or are
 * cancelled.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class FollowedItemsHandler(private val viewModel: EncyclopediaViewModel) {
    suspend operator fun invoke(identifiers: Set<Int>) {
        // Keeps only the prices of ids that are still followed, so dropped items leave the state
        // before the new observers start.
        viewModel.updateState { state ->
            state.copy(followedPrices = state.followedPrices.filterKeys { it in identifiers })
        }

        coroutineScope {
            identifiers.forEach { itemId ->
                launch { FollowedPriceObserver(viewModel, itemId).observe() }
            }

            if (identifiers.isNotEmpty()) {
                // Refresh the timestamp every minute while items are followed.
                launch {
                    while (isActive) {
                        viewModel.updateState { it.copy(marketNowEpochMilli = viewModel.clock.nowEpochMilli()) }
                        delay(60_000L)
                    }
                }
            }
        }
    }
}
