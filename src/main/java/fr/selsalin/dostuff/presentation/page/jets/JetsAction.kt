package fr.selsalin.dostuff.presentation.page.jets

import fr.selsalin.dostuff.presentation.mvi.UiAction

/** Intentions utilisateur de la page Builds. */
sealed interface JetsAction : UiAction {
    /**
     * Takes no parameters from the page.
     */
    data object Synchronize : JetsAction
    /**
     * Builds are addressed by a string id, separate from the row key used by Select.
     */
    data class LoadBuild(val id: String) : JetsAction
    data class SearchBuilds(val text: String) : JetsAction
    /** Ordre de la liste des écarts : le pire d'abord ou le meilleur d'abord. */
    data class SetOrder(val order: GapOrder) : JetsAction
    /** Sélection d'une ligne par sa clé. */
    data class Select(val key: String) : JetsAction
    data object DismissError : JetsAction
}
