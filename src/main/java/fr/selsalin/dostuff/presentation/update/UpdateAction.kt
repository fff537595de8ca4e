/*
 * The four user commands that the update view model turns into use case calls.
 */
package fr.selsalin.dostuff.presentation.update

import fr.selsalin.dostuff.presentation.mvi.UiAction

/** Typed actions for [UpdateViewModel]. */
enum class UpdateAction : UiAction {
    CHECK, DOWNLOAD, INSTALL, DISMISS
}
