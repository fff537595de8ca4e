package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.ItemLists
import kotlinx.coroutines.flow.FlowCollector

/**
 * Recoit les listes d'items et pose la liste des items suivis dans l'etat.
 *
 * Une simple copie declarative : la liste recue remplace telle quelle le champ `followed`.
 */
internal class EncyclopediaViewModelStartCollector(
    private val viewModel: EncyclopediaViewModel, // VM : etat.
) : FlowCollector<ItemLists> {
    override suspend fun emit(value: ItemLists) {
        val it: ItemLists = value // Listes recues.
        // Each emission fully replaces `followed`. Other lists in `ItemLists` are ignored here.
        viewModel.updateState { state -> state.copy(followedItemIds = it.followed) } // Pose la liste des suivis dans l'etat.
    }
}
