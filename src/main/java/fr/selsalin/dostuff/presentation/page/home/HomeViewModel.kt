/*
 * Home view model: starts not ready and becomes ready once the screen reports Shown.
 */
package fr.selsalin.dostuff.presentation.page.home

import fr.selsalin.dostuff.presentation.mvi.MviViewModel

/** Écran d'accueil : uniquement petit état d'UI. */
class HomeViewModel : MviViewModel<HomeUiState, HomeAction>(HomeUiState(isReady = false)) {
    override fun onAction(action: HomeAction) {
        when (action) {
            // A repeated Shown leaves the state ready.
            HomeAction.Shown -> updateState { it.copy(isReady = true) }
        }
    }
}
