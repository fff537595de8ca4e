package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.CharacteristicThreshold
import fr.selsalin.dostuff.domain.model.ItemFamily
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lance une recherche, apres un court delai si [debounce] est vrai.
 *
 * Affiche `isSearching` le temps du fetch, puis remplit les listes de resultats (et les
 * compteurs `familyTotals` quand la requete est vide), ou pose l'erreur du premier echec.
 */
private fun EncyclopediaViewModel.scheduleSearch(debounce: Boolean) { // liaison VM + flag
    viewModelScope.launch { // Recherche liee au scope du VM.
        // The delay is 180 ms when `debounce` is true.
        if (debounce) delay(180) // Court delai anti-rebond avant de lancer la recherche.
        updateState { currentState -> currentState.copy(isSearching = true) } // Spinner discret tant que les donnees arrivent.
        // The filters are read after `isSearching` is set. Edits made while the fetch runs do not
        // change this query.
        val state = currentState // etat decide au lancement.
        val thresholds =
            state.thresholds.map { (id, minimum) -> CharacteristicThreshold(id, minimum) } // Seuils minimaux ajoutes en predicats du domaine.
        val query = ItemQuery( // Une requete par famille cochee, meme jeu de filtres.
            text = state.searchText,
            slot = state.slotSelection,
            visibility = state.gameMasterVisibility,
            thresholds = thresholds,
            families = state.families,
            resourceTypes = state.resourceTypeSelection,
            appearanceTypes = state.appearanceTypeSelection
        )
        val equipment = if (state.showsEquipment) searchEquipment(query) else Outcome.Success(emptyList()) // Ne requete que les familles activees (sinon resultat vide sans aller-retour).
        val resources = if (state.showsResources) searchResources(query) else Outcome.Success(emptyList())
        val appearance = if (state.showsAppearance) searchAppearance(query) else Outcome.Success(emptyList())
        // Families are checked in order: equipment, resources, appearance. On failure the previous
        // lists and counts stay as they were.
        val failure = listOf(equipment, resources, appearance).filterIsInstance<Outcome.Failure>().firstOrNull() // Premier echec famille, s'il y en a un.
        if (failure != null) { // Erreur : on l'affiche sans toucher aux listes.
            updateState { currentState ->
                currentState.copy(
                    isSearching = false,
                    queryError = DomainErrorText.of(failure.error)
                )
            }
            return@launch
        }
        val items = equipment.getOrNull().orEmpty()
        val found = resources.getOrNull().orEmpty()
        val looks = appearance.getOrNull().orEmpty()
        updateState { currentState ->
            currentState.copy(
                isSearching = false,
                items = items,
                resources = found,
                appearance = looks,
                familyTotals = if (query.isEmpty) buildMap {
                    // Sans saisie, chaque famille affichee prend comme compteur la taille de ses resultats.
                    putAll(currentState.familyTotals)
                    // This uses the launch-time flags, not `currentState`, so the counts match the
                    // families actually fetched.
                    if (state.showsEquipment) put(ItemFamily.EQUIPMENT, items.size)
                    if (state.showsResources) put(ItemFamily.RESOURCE, found.size)
                    if (state.showsAppearance) put(ItemFamily.APPEARANCE, looks.size)
                } else currentState.familyTotals
            )
        }
        // Icons load only on success, after the lists are shown.
        val ids = (items.map { it.iconId } + found.map { it.iconId } + looks.map { it.iconId }) // Icones des trois familles (un seul chargement par lot).
        loadItemIcons(ids)
    }
}
