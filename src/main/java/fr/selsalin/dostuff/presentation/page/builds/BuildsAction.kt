/*
 * Names each request the builds page sends as a sealed interface, so a when over BuildsAction must
 * handle all seven cases.
 */
package fr.selsalin.dostuff.presentation.page.builds

import fr.selsalin.dostuff.presentation.mvi.UiAction

/** Ce que la page des builds demande à son [BuildsViewModel]. */
sealed interface BuildsAction : UiAction {
    data class Open(val id: String) : BuildsAction

    /**
     * Actions that need no data are objects; the others carry the target build's String id.
     */
    data object CreateBuild : BuildsAction

    data class SendToCalculator(val id: String) : BuildsAction

    data class ExportToDofusBook(val id: String) : BuildsAction

    data class Delete(val id: String) : BuildsAction

    data class Duplicate(val id: String) : BuildsAction

    data object DismissError : BuildsAction
}
