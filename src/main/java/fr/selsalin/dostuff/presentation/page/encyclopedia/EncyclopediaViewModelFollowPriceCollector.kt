package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.prices.ItemPriceLookup
import kotlinx.coroutines.flow.FlowCollector

/**
 * Recoit les cours de l'item suivi et les pose dans l'etat, avec l'heure de reception.
 *
 * Le cours est attache a l'entree proposee par son identifiant : si la selection a change entre
 * la souscription et l'emission du cours, l'etat est laisse tel quel.
 */
internal class EncyclopediaViewModelFollowPriceCollector(
    private val viewModel: EncyclopediaViewModel, // VM : etat + `clock`.
    private val itemId: Int, // Identifiant de l'objet suivi au moment de la souscription.
) : FlowCollector<ItemPriceLookup?> {
    override suspend fun emit(value: ItemPriceLookup?) {
        // The time is read once per emission, before the state update, so `priceReadAtEpochMilli` records
        // when the price was received.
        val now = viewModel.clock.nowEpochMilli()
        val lookup: ItemPriceLookup? = value
        // A price for an item that is no longer selected is dropped. A null lookup for the current
        // item still clears the shown price.
        viewModel.updateState { state -> // Etat courant.
            if (state.selectedItemId == null || state.selectedItemId != itemId) state else state.copy(price = lookup, priceReadAtEpochMilli = now) // Cours poses uniquement si l'item est encore celui suivi.
        }
    }
}
