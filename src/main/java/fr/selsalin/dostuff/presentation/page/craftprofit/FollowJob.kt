/*
 * Adds each id to the FOLLOWED list through the view model's setListed and copies the returned
 * followed set into the page state, so ids added before a failure still show.
 */
package fr.selsalin.dostuff.presentation.page.craftprofit

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ItemList
import fr.selsalin.dostuff.presentation.error.DomainErrorText

// Follows the given ids one at a time, skipping those already followed.
internal class FollowJob(private val ids: List<Int>, private val viewModel: CraftProfitViewModel) {
    suspend fun run() {
        // distinct() sends a repeated id, e.g. [5, 5], only once; followedIds is read just once,
        // before the loop.
        val todo = ids.distinct().filter { it !in viewModel.currentState.followedIds }
        for (id in todo) {
            when (val outcome = viewModel.setListed(ItemList.FOLLOWED, id, included = true)) {
                is Outcome.Success -> viewModel.updateState { it.copy(followedIds = outcome.value.followed) }
                is Outcome.Failure -> {
                    viewModel.updateState { it.copy(errorMessage = DomainErrorText.of(outcome.error)) }
                    // Stop at the first failure.
                    return
                }
            }
        }
    }
}
