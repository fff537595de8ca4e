/*
 * A no-argument callback that, on each call, sends a Delete action with the build's id to
 * onAction.
 */
package fr.selsalin.dostuff.presentation.page.builds

import fr.selsalin.dostuff.domain.model.build.SavedBuild

import kotlin.Unit

class DeleteBuildAction(private val onAction: (BuildsAction) -> Unit, private val build: SavedBuild) : () -> Unit {
    override fun invoke() {
        onAction(BuildsAction.Delete(build.id))
    }
}
