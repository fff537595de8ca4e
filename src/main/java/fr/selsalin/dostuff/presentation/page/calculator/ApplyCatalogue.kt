package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.ItemLists

/**
 * Applique les listes d'objets recues : les objets exclus sont retires des
 * candidats et des objets epingles. Une fois le catalogue pret, les objets
 * exclus sont charges et la recherche d'exclusion est relancee.
 */
internal suspend fun CalculatorViewModel.applyCatalogue(paired: Pair<ItemLists, Boolean>) {
    val (lists, ready) = paired
    updateState { state ->
        val banned = lists.banned
        // Banned items leave candidates and pins in the same update that stores their ids.
        val candidates = state.candidates.filterNot { lists.banned.contains(it.id) }
        val pinned = state.pinned.filterValues { !lists.banned.contains(it.id) }
        state.copy(
            bannedItemIds = banned,
            itemListsLoaded = true,
            pinned = pinned,
            candidates = candidates,
        )
    }
    if (ready) {
        // A failed lookup gives an empty list, not an error.
        val bannedItems = getItems(lists.banned.toList()).getOrNull().orEmpty()
        updateState { it.copy(bannedItems = bannedItems) }
        loadItemIcons(bannedItems)
        // Rerun so suggestions skip newly banned ids.
        searchBanned(currentState.banQuery)
    }
}
