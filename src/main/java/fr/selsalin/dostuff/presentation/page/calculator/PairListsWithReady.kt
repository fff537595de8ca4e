package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.ItemLists

/**
 * Associe les listes d'objets recues a l'etat "pret" du catalogue.
 */
internal suspend fun pairListsWithReady(
    lists: ItemLists,
    ready: Boolean,
): Pair<ItemLists, Boolean> = lists to ready
