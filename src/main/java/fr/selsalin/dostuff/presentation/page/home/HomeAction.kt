package fr.selsalin.dostuff.presentation.page.home

import fr.selsalin.dostuff.presentation.mvi.UiAction

/**
 * Sealed, so the when in HomeViewModel must handle every action.
 */
sealed interface HomeAction : UiAction {
    /** L'écran est affiché : l'état passe à prêt. */
    data object Shown : HomeAction
}
