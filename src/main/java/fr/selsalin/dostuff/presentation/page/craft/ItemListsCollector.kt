package fr.selsalin.dostuff.presentation.page.craft

import fr.selsalin.dostuff.domain.model.ItemLists
import kotlinx.coroutines.flow.FlowCollector

/// Collecteur des listes : ne met à jour que les items suivis.
internal class ItemListsCollector(
    private val viewModel: CraftViewModel,
) : FlowCollector<ItemLists> {
    override suspend fun emit(lists: ItemLists) {
        // Only the followed list reaches the state; any other ItemLists fields are ignored here.
        viewModel.updateState { it.copy(followedIds = lists.followed) }
    }
}
