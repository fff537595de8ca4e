/*
 * Fetches sets referenced by the build's equipped items that state lacks, merges them into the
 * cached sets and recomputes stats for the shown build.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.build.BuildDefinition

internal suspend fun CalculatorViewModel.refreshSheet(build: BuildDefinition) {
    val wanted = build.loadout.equipped.mapNotNull { it.setId }.toSet()
    val missing = wanted.filterNot { it in state.value.sets }
    val loaded = missing.mapNotNull { id -> getSet(id).getOrNull()?.let { id to it } }
    updateState { current ->
        val sets = current.sets + loaded
        val shown = current.shownBuild
        // Stats follow shownBuild, not the build passed in; with no shown build they become null.
        val stats = shown?.let { computeStats(it, sets, current.effectTemplates) }
        current.copy(sets = sets, stats = stats)
    }
}
