/*
 * A no-argument callback that, on each call, sends a Duplicate action with the build's id to
 * onAction.
 */
package fr.selsalin.dostuff.presentation.page.builds

import fr.selsalin.dostuff.domain.model.build.SavedBuild

import kotlin.Unit

class DuplicateBuildAction(private val onAction: (BuildsAction) -> Unit, private val build: SavedBuild) : () -> Unit {
    override fun invoke() {
        onAction(BuildsAction.Duplicate(build.id))
    }
}
