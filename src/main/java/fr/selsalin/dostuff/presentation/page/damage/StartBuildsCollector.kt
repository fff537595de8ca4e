/*
 * Maps each emitted SavedBuild list to BuildChoice entries carrying id, name and level, then
 * stores them as savedBuilds in the view model state.
 */
package fr.selsalin.dostuff.presentation.page.damage

import fr.selsalin.dostuff.domain.model.build.SavedBuild
import kotlinx.coroutines.flow.FlowCollector

internal class StartBuildsCollector(private val viewModel: DamageViewModel) : FlowCollector<List<SavedBuild>> {
    override suspend fun emit(value: List<SavedBuild>) {
        // Each emission replaces the whole list, so an empty list leaves no choices.
        viewModel.updateState { current -> current.copy(savedBuilds = value.map { b -> BuildChoice(b.id, b.name, b.level) }) }
    }
}
