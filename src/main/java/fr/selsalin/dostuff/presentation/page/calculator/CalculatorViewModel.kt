/*
 * Toggles per-item alternative recipes and edits the banned item list, folding each outcome into
 * screen state. toggleAlternative flips an item's entry in perItemAlternatives only when config
 * reports an altered recipe. editBans applies the ban change, then on success replaces the bans
 * and unpins banned items, or on failure stores an error text. ItemListRow pairs a list kind with
 * its item ids.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import androidx.room.Entity
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ItemList
import fr.selsalin.dostuff.presentation.error.DomainErrorText

class CalculatorViewModel(
    private val config: CalculatorConfig = CalculatorConfig(),
) {
    fun toggleAlternative(itemId: Int) {
        // A null from hasAlteredRecipe means no alternative exists, so the toggle does nothing.
        config.hasAlteredRecipe(itemId)?.let { altered ->
            if (itemId in perItemAlternatives.value) {
                perItemAlternatives.update { it - itemId }
            } else {
                perItemAlternatives.update { it + altered }
            }
        }
    }

    // A null itemId clears the whole banned list; otherwise the single item is (un)banned.
    private suspend fun editBans(itemId: Int?, banned: Boolean) {
        when (val result = if (itemId == null) clearItemList(ItemList.BANNED) else setItemListed(ItemList.BANNED, itemId, banned)) {
            is Outcome.Success -> updateState {
                it.copy(
                    banned = result.value.banned,
                    banEditPending = false,
                    pinned = it.pinned.filterValues { item -> item.id !in result.value.banned },
                )
            }
            is Outcome.Failure -> updateState {
                it.copy(
                    banEditPending = false,
                    error = DomainErrorText.of(result.error),
                )
            }
        }
        // This runs after both branches, so the sheet refreshes even when the ban edit fails.
        refreshSheet()
    }
}

@Entity(tableName = "itemLists")
data class ItemListRow(
    val list: ItemList,
    val itemIds: Set<Int>,
)
