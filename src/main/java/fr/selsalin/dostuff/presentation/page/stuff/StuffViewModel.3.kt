package fr.selsalin.dostuff.presentation.page.stuff

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.SaveBuildUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentSetUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.launch

class StuffViewModel(
    private val synchronize: SynchronizeEncyclopediaUseCase,
    private val saveBuild: SaveBuildUseCase,
    private val getSet: GetEquipmentSetUseCase,
    private val computeStats: ComputeBuildStatsUseCase,
) : MviViewModel<StuffUiState, StuffAction, StuffEffect>(StuffUiState()) {

    /**
     * Synchronizes the encyclopedia catalogue; a failure is surfaced as an error.
     */
    private fun fillCatalogue() {
        viewModelScope.launch {
            val outcome = synchronize()
            if (outcome is Outcome.Failure) {
                updateState { it.copy(error = DomainErrorText.of(outcome.error)) }
            }
        }
    }

    /**
     * Computes the stats of the current build from the loaded sets, effect
     * templates and progressions.
     */
    private fun resolve(current: StuffUiState): BuildStats = computeStats(
        build = current.build,
        sets = current.sets,
        effectTemplates = current.effectTemplates,
        progressions = current.progressions,
    )

    /**
     * Fetches the set behind every equipped piece of which this page does not
     * yet hold its definition, then rescores the build and loads the member icons.
     */
    private fun loadWornSets() {
        viewModelScope.launch {
            // Pieces without a set id are skipped, and the set turns pieces of one set into a
            // single fetch.
            val equipped = state.value.build.loadout.equipped.mapNotNull { it.setId }.toSet()
            val active = equipped.filterNot { it in state.value.sets }

            if (active.isEmpty()) return@launch

            // A set whose fetch fails is dropped without an error; it is retried on the next build
            // change, since it is still missing.
            val fetched = active.mapNotNull { id ->
                getSet(id).getOrNull()?.let { id to it }
            }

            // Nothing new arrived, so state and stats stay untouched.
            if (fetched.isEmpty()) return@launch

            // Merges into the latest state rather than the snapshot read before the fetches, so
            // build edits made meanwhile are kept.
            updateState { s ->
                val more = s.sets + fetched

                s.copy(
                    sets = more,
                    stats = computeStats(s.build, more, s.effectTemplates, s.progressions),
                )
            }
            // Only the newly fetched sets need icons.
            loadSetMemberIcons(fetched.map { pair -> pair.second })
        }
    }

    /**
     * Applies [transform] to the build and rescores it.
     */
    private fun replaceBuild(transform: (BuildDefinition) -> BuildDefinition) {
        updateState { current ->
            val build = transform(current.build)

            current.copy(
                build = build,
                stats = computeStats(build, current.sets, current.effectTemplates, current.progressions),
            )
        }

        // A slot can now name a set this page has not fetched yet.
        loadWornSets()
    }

    private fun save(name: String) {
        viewModelScope.launch {
            val current = state.value
            // Reusing the saved id makes a later save overwrite the same build.
            val identity = current.savedBuildId ?: newIdentity()
            val build = SavedBuild.of(identity, name, current.build, System.currentTimeMillis())

            when (val outcome = saveBuild(build)) {
                is Outcome.Success -> updateState {
                    // The id is kept only on success, so a failed first save leaves the build
                    // unsaved and the next attempt takes a new identity.
                    it.copy(savedBuildId = build.id, savedBuildName = build.name)
                }
                is Outcome.Failure -> updateState { it.copy(error = DomainErrorText.of(outcome.error)) }
            }
        }
    }

}
