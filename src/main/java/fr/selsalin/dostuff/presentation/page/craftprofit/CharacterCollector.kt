package fr.selsalin.dostuff.presentation.page.craftprofit

import fr.selsalin.dostuff.domain.model.character.CharacterState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the job levels in sync with the character, then recomputes the page.
 */
internal class CharacterCollector(private val viewModel: CraftProfitViewModel) : FlowCollector<CharacterState> {
    override suspend fun emit(value: CharacterState) {
        viewModel.updateState { state ->
            state.copy(
                jobLevels = value.jobs.mapValues { it.value.level },
                atMyLevel = state.atMyLevel && value.jobs.containsKey(state.selectedJobId),
            )
        }
        // Runs after the state update, so it sees the new levels.
        viewModel.recompute()
    }
}
