/*
 * Adds the given ids to the FOLLOWED item list one call at a time and mirrors each returned
 * followed list into state. The first failure stores an error message and ends the loop, so ids
 * after it are not attempted.
 */
package fr.selsalin.dostuff.presentation.page.jobxp

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ItemList
import fr.selsalin.dostuff.presentation.error.DomainErrorText

internal suspend fun XpMetierViewModel.followIds(ids: List<Int>) {
    // Example: ids [3, 3, 5] with 5 already followed leaves needed as [3].
    val needed = ids.distinct().filterNot { it in currentState.followedIds }
    needed.forEach { id ->
        when (val result = setItemListed(ItemList.FOLLOWED, id, true)) {
            is Outcome.Success -> updateState {
                it.copy(followedIds = result.value.followed)
            }
            is Outcome.Failure -> {
                updateState {
                    it.copy(errorMessage = DomainErrorText.of(result.error))
                }
                // Stops at the first failure.
                return
            }
        }
    }
}
