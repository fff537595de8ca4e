package fr.selsalin.dostuff.app

import fr.selsalin.dostuff.presentation.navigation.Destination

/** Change l'écran affiché. */
private class NavigateAction(private val state: AppNavigationState) : (Destination, String?) -> Unit {
    /**
     * The argument is passed through unchanged, null included.
     */
    override fun invoke(destination: Destination, argument: String?) {
        state.navigate(destination, argument)
    }
}
