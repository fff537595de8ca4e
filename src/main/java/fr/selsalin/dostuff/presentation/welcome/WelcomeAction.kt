package fr.selsalin.dostuff.presentation.welcome

import fr.selsalin.dostuff.presentation.mvi.UiAction

/** Actions émises par le contenu d'accueil. */
sealed interface WelcomeAction : UiAction {

    /** Ouvre le panneau donné. */
    data class OpenPanel(val panel: WelcomePanel) : WelcomeAction

    /**
     * Payload-free actions are data objects, so one instance serves every emission.
     */
    data object Back : WelcomeAction

    data object Authorize : WelcomeAction

    data object Acknowledge : WelcomeAction
}
