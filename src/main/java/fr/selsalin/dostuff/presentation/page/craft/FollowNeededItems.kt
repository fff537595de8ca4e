/*
 * Adds each needed item id to the FOLLOWED list in turn through the view model, copying the
 * returned followed set into state after every success.
 */
package fr.selsalin.dostuff.presentation.page.craft

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ItemList
import fr.selsalin.dostuff.presentation.error.DomainErrorText

/** Marque les items manquants dans la liste FOLLOWED ; s'arrête à la première erreur. */
internal class FollowNeededItems(
    private val needed: List<Int>,
    private val viewModel: CraftViewModel,
) {
    suspend fun follow() {
        for (missingItem in needed) {
            when (val outcome = viewModel.setListed(ItemList.FOLLOWED, missingItem, true)) {
                is Outcome.Success -> viewModel.updateState { it.copy(followedIds = outcome.value.followed) }
                is Outcome.Failure -> {
                    viewModel.updateState { it.copy(errorMessage = DomainErrorText.of(outcome.error)) }
                    // Returning here leaves the remaining ids unfollowed, while ids already
                    // followed stay in the list because nothing is rolled back.
                    return
                }
            }
        }
    }
}
