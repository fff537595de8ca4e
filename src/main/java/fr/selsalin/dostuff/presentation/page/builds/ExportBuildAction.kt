/*
 * A no-argument callback that, on each call, sends the export action with the build's id to
 * onAction.
 */
package fr.selsalin.dostuff.presentation.page.builds

import fr.selsalin.dostuff.domain.model.build.SavedBuild

import kotlin.Unit

class ExportBuildAction(private val onAction: (BuildsAction) -> Unit, private val build: SavedBuild) : () -> Unit {
    override fun invoke() {
        onAction(BuildsAction.ExportToDofusBook(build.id))
    }
}
