package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import kotlinx.coroutines.delay

/**
 * Cherche les objets correspondant a [text] pour la liste d'exclusion, apres un
 * court delai si le texte n'est pas vide. Les objets deja exclus sont retires
 * des resultats ; en cas d'echec, l'erreur est affichee.
 */
internal suspend fun CalculatorViewModel.searchBannedText(text: String) {
    // Blank text searches at once; other text waits 180 ms first.
    if (text.isNotBlank()) delay(180L)
    when (val result = searchEquipment(ItemQuery(text))) {
        is Outcome.Success -> {
            // Reads the banned ids after the search returns, so items banned meanwhile are still
            // left out.
            val suggestions = result.value.filterNot { it.id in currentState.bannedItemIds }
            updateState { it.copy(banCandidates = suggestions) }
            loadItemIcons(suggestions)
        }
        is Outcome.Failure -> updateState { it.copy(errorMessage = DomainErrorText.of(result.error)) }
    }
}
