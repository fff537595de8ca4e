package fr.selsalin.dostuff.presentation.page.calculator

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.optimize.AllocationMode
import fr.selsalin.dostuff.domain.model.optimize.ForgeTieBreak
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.domain.model.optimize.SearchExport
import fr.selsalin.dostuff.domain.usecase.about.ObserveMachineUsageUseCase
import fr.selsalin.dostuff.domain.usecase.optimize.ExportSearchUseCase
import fr.selsalin.dostuff.domain.usecase.optimize.OptimizeBuildUseCase
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import fr.selsalin.dostuff.presentation.navigation.BuildHandoff
import fr.selsalin.dostuff.presentation.navigation.HandoffSlot
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CalculatorViewModel(
    private val optimize: OptimizeBuildUseCase,
    private val exportSearch: ExportSearchUseCase,
    private val observeMachineUsage: ObserveMachineUsageUseCase,
    private val handoff: BuildHandoff,
) : MviViewModel<CalculatorUiState, CalculatorIntent, CalculatorEffect>(CalculatorUiState()) {

    private var searchJob: Job? = null
    private var tickerJob: Job? = null
    private var usageJob: Job? = null

    private fun launchSearch() {
        val current = state.value
        // Starts nothing while a search runs, item lists are unloaded, or bans are being edited.
        if (state.value.isSearching || !current.itemListsLoaded || current.isEditingBans) return
        // A search needs an objective or at least one attack.
        if (current.objective.isEmpty() && current.attacks.isEmpty()) return
        if (current.attacks.isNotEmpty() && current.attacksLoading) return

        // With substitutes disallowed, the optimizer gets an empty pool rather than the saved
        // substitutions.
        val pool = if (current.allowSubstitutes) current.substitutions else emptySet()
        // A ban overrides a pin: banned ids are excluded, and pins on banned items are dropped.
        // Excluded ids also include external items marked excluded. Every primary characteristic
        // gets the same scrollAll value.
        val request = OptimizationRequest(
            objective = current.objective,
            objectiveStrategy = current.strategy,
            minimums = current.minimums, substitutionPool = pool, level = current.level,
            characterClass = current.characterClass, gender = current.gender,
            scroll = PrimaryCharacteristic.entries.associateWith { current.scrollAll },
            allocation = AllocationMode.OPTIMIZED,
            assumeExternal = current.assumeExternal,
            excludedItemIds = current.externalItems.filter { it.isExcluded }.map { it.itemId }.toSet() +
                current.bannedItemIds,
            pinnedItemIds = current.pinnedItemIds.filterValues { it !in current.bannedItemIds },
            forge = current.forge.copy(tieBreak = ForgeTieBreak.MOST_STATISTICS),
            transcendence = current.transcendence,
            attacks = current.attacks,
        )
        // The request is stored before any job starts, so keepSearchForBenchmark can later read
        // askedRequest.
        updateState { applySearchRequest(request, current, pool, it) }

        val startedAt = System.currentTimeMillis()
        // Refreshes elapsed time every 100 ms until cancelled, so a reading lags by up to 100 ms.
        tickerJob = viewModelScope.launch {
            while (isActive) {
                delay(100L)
                updateState { it.copy(elapsedMillis = System.currentTimeMillis() - startedAt) }
            }
        }
        usageJob = viewModelScope.launch { observeMachineUsage().collect(MachineUsageCollector(this@CalculatorViewModel)) }
        searchJob = viewModelScope.launch {
            optimize(request).collect(SearchResultCollector(this@CalculatorViewModel, startedAt))
        }
    }

    private fun keepSearchForBenchmark() {
        val current = state.value
        val request = current.askedRequest ?: return
        // A stopped search is recorded as not proven, with elapsed time and zero candidates. Any
        // other phase records nothing.
        val record = when (val phase = current.phase) {
            is CalculatorPhase.Proven -> SearchExport(
                request, phase.result.objectiveValue, true,
                phase.result.solveMillis, phase.result.candidateCount,
            )
            is CalculatorPhase.Stopped -> SearchExport(
                request, phase.bestValue, false, current.elapsedMillis, 0,
            )
            // An infeasible search is recorded as proven, without a value.
            CalculatorPhase.Infeasible -> SearchExport(request, null, true, current.elapsedMillis, 0)
            else -> return
        }
        viewModelScope.launch {
            when (val recorded = exportSearch(record)) {
                is Outcome.Success -> updateState { it.copy(benchmarkCase = recorded.value) }
                is Outcome.Failure ->
                    updateState { it.copy(error = DomainErrorText.of(recorded.error)) }
            }
        }
    }

    internal fun refreshSheet() {
        val current = state.value
        // With no shown build, the build-related state is cleared instead of refreshed.
        val build = current.shownBuild ?: run {
            updateState { clearShownBuildState(it) }
            return
        }
        viewModelScope.launch { refreshSheetTask(build, this@CalculatorViewModel) }
    }

    private fun cancelSearch() {
        // Only a search in progress can be cancelled.
        val searching = state.value.phase as? CalculatorPhase.Searching ?: return
        searchJob?.cancel()
        stopTicker()
        val stoppedEarly = searching.bestBuild
        // The best build is kept only when both build and value exist. Otherwise the search state
        // is cleared.
        if (stoppedEarly != null && searching.bestValue != null) {
            loadBoardIcons(stoppedEarly)
            updateState { finishSearchWithBest(searching, stoppedEarly, it) }
            refreshSheet()
        } else {
            updateState { clearSearchState(it) }
        }
    }

    private fun saveResult() {
        val current = state.value
        val build = current.shownBuild ?: return
        viewModelScope.launch { saveResultTask(current, this@CalculatorViewModel, build) }
    }

    private fun openInStuff() {
        val build = state.value.shownBuild ?: return
        handoff.leave(HandoffSlot.TO_STUFF, build)
    }

    private fun consumeHandoff() {
        val build = handoff.take(HandoffSlot.TO_CALCULATOR) ?: return
        updateState { applyHandoffBuild(build, it) }
        loadBoardIcons(build)
        loadClassFigure()
        refreshSheet()
    }

    private fun clearUnpinnedSlots() {
        val phase = state.value.phase
        // Only a finished search, proven or stopped, has slots to clear.
        if (phase !is CalculatorPhase.Proven && phase !is CalculatorPhase.Stopped) return
        updateState { clearUnpinned(it) }
    }

}
