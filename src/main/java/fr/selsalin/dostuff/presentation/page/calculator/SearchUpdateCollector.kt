package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.optimize.OptimizationUpdate

import kotlinx.coroutines.flow.FlowCollector

/** What the calculator does with each [OptimizationUpdate] the search streams back. */
@Suppress("CyclomaticComplexMethod") // One branch per search outcome, each its own few lines of state update.
internal class SearchUpdateCollector(
    private val viewModel: CalculatorViewModel,
    private val startedAt: Long,
) : FlowCollector<OptimizationUpdate> {

    override suspend fun emit(update: OptimizationUpdate) {
        when (update) {
            is OptimizationUpdate.Searching -> {
                // Fetch icons for a new incumbent, then merge this update into the running search,
                // keeping the earlier values wherever this update carries none. The sheet is only
                // refreshed when a new build arrives.
                update.bestBuild?.let(viewModel::loadBoardIcons)
                // Milliseconds since the search began, read once per update and fed to the
                // progress sample below.
                val elapsed = System.currentTimeMillis() - startedAt
                viewModel.updateState { state ->
                    val current = state.phase as? CalculatorPhase.Searching
                    // When the previous phase is not Searching, fields this update omits come out
                    // null.
                    val bestValue = update.bestValue ?: current?.bestValue
                    val upperBound = update.upperBound ?: current?.upperBound
                    val bestBuild = update.bestBuild ?: current?.bestBuild
                    // An empty portfolio means no news, so it never wipes the one already shown.
                    val portfolio = update.portfolio.ifEmpty { current?.portfolio ?: emptyList() }
                    val stageLabel = update.stageLabel ?: current?.stageLabel
                    state.copy(
                        phase = CalculatorPhase.Searching(
                            bestValue = bestValue,
                            upperBound = upperBound,
                            bestBuild = bestBuild,
                            portfolio = portfolio,
                            stageLabel = stageLabel,
                        ),
                        progress = state.progress.sampled(elapsed, bestValue, upperBound),
                    )
                }
                if (update.bestBuild != null) viewModel.refreshSheet()
            }
            is OptimizationUpdate.Finished -> {
                // Every terminal outcome stops the ticker before changing the phase.
                viewModel.stopTicker()
                viewModel.loadBoardIcons(update.result.build)
                viewModel.updateState { state ->
                    state.copy(phase = CalculatorPhase.Proven(update.result))
                }
                viewModel.refreshSheet()
            }
            // Leaves any existing errorMessage in place; only the phase changes.
            OptimizationUpdate.Infeasible -> {
                viewModel.stopTicker()
                viewModel.updateState { state ->
                    state.copy(phase = CalculatorPhase.Infeasible)
                }
            }
            is OptimizationUpdate.Failed -> {
                viewModel.stopTicker()
                // A failure returns to Idle and drops any best build found so far.
                viewModel.updateState { state ->
                    state.copy(
                        phase = CalculatorPhase.Idle,
                        errorMessage = CalculatorLabels.searchFailed(),
                    )
                }
            }
            is OptimizationUpdate.StoppedAtMemoryCeiling -> {
                viewModel.stopTicker()
                // Keep the best build found so far, if any, rather than throwing it away.
                val searching = viewModel.state.value.phase as? CalculatorPhase.Searching
                // Read from the state before the update below replaces the Searching phase.
                val proven = searching?.bestBuild
                val value = searching?.bestValue
                // Stopped needs both a build and its value; a build without a value still falls to
                // Idle.
                val phase = if (proven != null && value != null) {
                    CalculatorPhase.Stopped(value, proven)
                } else {
                    CalculatorPhase.Idle
                }
                if (proven != null) viewModel.loadBoardIcons(proven)
                viewModel.updateState { state ->
                    state.copy(
                        phase = phase,
                        errorMessage = CalculatorLabels.memoryCeilingReached(
                            update.ceilingMebibytes,
                            proven != null,
                        ),
                    )
                }
                viewModel.refreshSheet()
            }
        }
    }
}
