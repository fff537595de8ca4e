/*
 * Copies the followed list from each emitted ItemLists into state as followedIds, leaving the
 * other state fields unchanged.
 */
package fr.selsalin.dostuff.presentation.page.jobxp

import fr.selsalin.dostuff.domain.model.ItemLists
import kotlinx.coroutines.flow.FlowCollector

internal class XpMetierListsCollector(
    private val viewModel: XpMetierViewModel
) : FlowCollector<ItemLists> {
    override suspend fun emit(value: ItemLists) {
        viewModel.updateState { it.copy(followedIds = value.followed) }
    }
}
