package fr.selsalin.dostuff.presentation.page.craftprofit

import fr.selsalin.dostuff.domain.model.ItemLists
import kotlinx.coroutines.flow.FlowCollector

// Keeps the followed ids in sync with the item lists.
internal class ListsCollector(private val viewModel: CraftProfitViewModel) : FlowCollector<ItemLists> {
    override suspend fun emit(value: ItemLists) {
        // Replaces the followed ids as a whole with those of the lists.
        viewModel.updateState { it.copy(followedIds = value.followed) }
    }
}
