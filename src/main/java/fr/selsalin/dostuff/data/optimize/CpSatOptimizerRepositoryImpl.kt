/*
 * Runs a CP-SAT search for an item build and reports it as a flow of progress updates. A request
 * becomes candidate items from the catalogue, then a normalised problem, then one CP-SAT model
 * that is solved stage by stage. Each stage maximises its own objective; the previous stage's
 * optimum is added as an equality, and its selection is given as hints. Solver log lines and
 * solution callbacks stream Searching updates, and the last stage's solution yields Finished. A
 * memory ceiling, infeasibility or an unproven status each end the run with their own update, and
 * a SolveSession shared by the flow, the watchdog and each solver stops the live search.
 */
package fr.selsalin.dostuff.data.optimize

import com.google.ortools.Loader
import com.google.ortools.sat.CpSolver
import com.google.ortools.sat.CpSolverSolutionCallback
import com.google.ortools.sat.CpSolverStatus
import com.google.ortools.sat.IntVar
import fr.selsalin.dostuff.data.logging.DiagnosticLog
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.CalculatorDefaults
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.optimize.ConstraintOutcome
import fr.selsalin.dostuff.domain.model.optimize.DamageObjective
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveLine
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.domain.model.optimize.OptimizationResult
import fr.selsalin.dostuff.domain.model.optimize.OptimizationUpdate
import fr.selsalin.dostuff.domain.model.optimize.SolverMemory
import fr.selsalin.dostuff.domain.model.optimize.StatSubstitution
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.repository.MachineMemoryRepository
import fr.selsalin.dostuff.domain.repository.OptimizerRepository
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.damage.ComputeDamageUseCase
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first

/**
 * Builds a [NormalizedOptimizationProblem] and delegates encoding to
 * [CpSatAssembly].
 *
 * Lexicographic optimisation is realised by sequential solves: the optimum of
 * each stage (in priority order) is fixed as a hard constraint before solving
 * the next, so a higher-priority goal is never traded for a lower one. Each
 * stage is hinted with the selection found by the previous one.
 */
class CpSatOptimizerRepositoryImpl(
    private val encyclopedia: EncyclopediaRepository,
    private val dispatchers: DispatcherProvider,
    private val preferences: PreferencesRepository,
    private val machineMemory: MachineMemoryRepository,
    internal val log: DiagnosticLog = DiagnosticLog.Default,
    private val formulationSelector: FormulationSelector = FallbackFormulationSelector,
) : OptimizerRepository {

    /**
     * The channel stays open until the collector leaves; awaitClose then stops the live solver
     * through the session, so the native search does not outlive its collector.
     */
    override fun optimize(request: OptimizationRequest): Flow<OptimizationUpdate> = channelFlow {
        val session = SolveSession()
        val trace = SolveTrace()
        // Solving blocks inside native code, so the work runs on the io dispatcher rather than on
        // the collector's context.
        launch(dispatchers.io) {
            runOptimizeBody(request, session, this@channelFlow, trace)
        }
        awaitClose { session.stop() }
    }

    /**
     * Reads every catalogue item with a level from 1 to request.level. A catalogue failure is
     * logged, sent as Failed, and ends the run; templates and sets that fail to load are simply
     * left out.
     */
    internal suspend fun execute(
        request: OptimizationRequest,
        session: SolveSession,
        scope: ProducerScope<OptimizationUpdate>,
        trace: SolveTrace,
    ) {
        loadSolver()
        val items = when (val outcome = encyclopedia.search(ItemQuery(levelRange = 1..request.level))) {
            is Outcome.Success -> outcome.value
            is Outcome.Failure -> {
                log.failure(
                    SearchDiagnostics.line("the catalogue would not read, ${outcome.error}", request, null),
                    SearchDiagnostics.causeOf(outcome.error),
                )
                scope.send(OptimizationUpdate.Failed(outcome.error))
                return
            }
        }
        val templates = encyclopedia.effectTemplates().getOrNull().orEmpty()
        val candidates = CpSatProblemNormalizer.candidatesOf(request, items)
        trace.candidateCount = candidates.size
        // Each distinct set id is looked up once, and a set whose lookup fails is dropped from the
        // map instead of failing the solve.
        val sets = candidates.mapNotNull { it.item.setId }.distinct()
            .mapNotNull { setId -> encyclopedia.setById(setId).getOrNull()?.let { setId to it } }
            .toMap()
        val problem = CpSatProblemNormalizer.normalize(
            request = request,
            catalogueItemCount = items.size,
            candidates = candidates,
            sets = sets,
            templates = templates,
        )
        // first() suspends until preferences emit once, and only that first calculator snapshot is
        // used.
        solveStages(
            problem,
            session,
            scope,
            preferences.observe().first().calculator,
        )
    }

    private suspend fun solveStages(
        problem: NormalizedOptimizationProblem,
        session: SolveSession,
        scope: ProducerScope<OptimizationUpdate>,
        defaults: CalculatorDefaults,
    ) {
        val request = problem.request
        val startedAt = System.currentTimeMillis()
        val features = CpSatInstanceFeatureExtractor.extract(problem)
        // Transcendence or forge forces the board-position formulation and damage targets force
        // the fallback one; only otherwise does the selector pick from the extracted features.
        val model = when {
            request.transcendence.isEnabled || request.forge.isEnabled -> CpSatFormulations.boardPositions
            request.damageTargets.isNotEmpty() -> CpSatFormulations.fallback
            else -> formulationSelector.select(features).formulation
        }
        val configuration = CpSatSolverConfigurations.production(defaults.solverThreads)
        val memoryCeiling = defaults.solverMemoryMebibytes
        val machine = machineMemory.read().getOrNull()
        // A null limit means no watchdog is started for any stage.
        val effectiveCeiling = SolverMemory.effectiveLimitMebibytes(memoryCeiling, machine?.availableMebibytes)
        // Example: lexicographic with lines A and B plus attacks gives three stages: [A], [B],
        // then attacks alone; weighted gives one stage holding everything.
        val objectiveStages = if (request.damage != null) {
            // A damage request solves a single stage without characteristic lines.
            listOf(SolveStage(emptyList()))
        } else when (request.strategy) {
            ObjectiveStrategy.WEIGHTED -> listOf(
                SolveStage(
                    request.objective,
                    request.attacks,
                ),
            )
            ObjectiveStrategy.LEXICOGRAPHIC ->
                request.objective.map { SolveStage(listOf(it), emptyList()) } +
                    if (request.attacks.isEmpty()) {
                        emptyList()
                    } else {
                        listOf(SolveStage(emptyList(), request.attacks))
                    }
        }
        // Forge appends a last stage with null lines, which optimises the forge tie-break once
        // every objective is pinned.
        val stages = if (request.forge.isEnabled) {
            objectiveStages + SolveStage(null)
        } else {
            objectiveStages
        }
        // One portfolio log shared by every stage.
        val records = PortfolioLog()
        // Holds each finished stage paired with the optimum it reached, in solve order.
        val fixed = mutableListOf<Pair<SolveStage, Long>>()
        var result: CpSatAssembly? = null
        var finalSolver: CpSolver? = null
        // A single assembly is reused, so equalities added in one stage stay on the model for
        // every later stage.
        val assembly = problem.assemble(model)
        var hintedSelection: Map<Int, Long> = emptyMap()
        // Each pass pins only the stage just finished; earlier optima were already added in
        // earlier passes and remain on the shared model.
        stages.forEachIndexed { stageIndex, stage ->
            if (session.isStopped) return
            // Pin every higher-priority optimum before optimising the next.
            fixed.lastOrNull()?.let { (previous, optimum) ->
                assembly.model.addEquality(previous.objectiveIn(assembly), optimum)
            }
            val objective = stage.objectiveIn(assembly)
            // Old hints are cleared so that only the latest stage's selection guides the search;
            // the first stage runs without hints.
            assembly.model.clearHints()
            // Items with no selection variable in this assembly are skipped.
            hintedSelection.forEach { (itemId, value) ->
                assembly.selectionVariables[itemId]?.let { assembly.model.addHint(it, value) }
            }
            assembly.model.maximize(objective)
            // Each stage gets a fresh solver; the flag is true whenever forge or transcendence is
            // enabled.
            val solver = configuration.newSolver(
                request.forge.isEnabled || request.transcendence.isEnabled,
            )
            // Null during the first stage. Later stages report this first optimum as both best
            // value and bound, since the headline score is already fixed.
            val pinnedScore = fixed.firstOrNull()?.second
            // Example: with two objective stages, index 1 reads "Objectif 2/2", and index 2 is the
            // forge stage.
            val stageName = if (stageIndex >= objectiveStages.size) {
                "Statistiques complémentaires FM"
            } else {
                "Objectif ${stageIndex + 1}/${objectiveStages.size}"
            }
            val reporter = PortfolioReporter(records, scope, pinnedScore, stageName)
            // Search logging is on but kept off stdout, so every log line reaches only the
            // reporter callback.
            solver.parameters.logSearchProgress = true
            solver.parameters.logToStdout = false
            solver.setLogCallback(reporter::accept)
            // Attached before solve, so a stop that arrives while solving reaches this solver.
            session.attach(solver)
            val callback = ProgressCallback(
                assembly = assembly,
                producer = scope,
                portfolio = records,
                objective = objective,
                fixedPrimary = pinnedScore,
                stageName = stageName,
            )
            // The watchdog is built per stage and stopped in finally, even if solve throws.
            val watchdog = effectiveCeiling?.let { MemoryWatchdog(it) }
            watchdog?.start(session::stopAtCeiling)
            val status = try {
                solver.solve(assembly.model, callback)
            } finally {
                watchdog?.stop()
            }
            // Checked before isStopped, because stopAtCeiling also sets isStopped, and the
            // reversed order would end silently without this update.
            val ceilingHit = session.ceilingHitAtMebibytes
            if (ceilingHit != null) {
                scope.send(
                    OptimizationUpdate.StoppedAtMemoryCeiling(
                        ceilingMebibytes = effectiveCeiling ?: 0,
                        residentMebibytes = ceilingHit,
                    ),
                )
                return
            }
            // A stop requested by the collector ends the run without sending anything.
            if (session.isStopped) return
            if (status == CpSolverStatus.INFEASIBLE) {
                scope.send(OptimizationUpdate.Infeasible)
                return
            }
            // Any status other than OPTIMAL counts as failure, because the next stage pins this
            // value and the result is marked proven.
            if (status != CpSolverStatus.OPTIMAL) {
                log.failure(
                    SearchDiagnostics.line(
                        "the solver ended on $status instead of proving an optimum",
                        request,
                        problem.candidates.size,
                    ),
                    null,
                )
                scope.send(OptimizationUpdate.Failed(DomainError.Unknown(null)))
                return
            }
            // The stage optimum and full selection feed the next stage's equality and hints.
            fixed += stage to solver.value(objective)
            hintedSelection = assembly.selectionVariables.mapValues { (_, variable) ->
                solver.value(variable)
            }
            result = assembly
            finalSolver = solver
        }
        // When no stage ran to completion, for instance an empty stage list, nothing is sent.
        val improved = result ?: return
        val solver = finalSolver ?: return
        // The first stage's optimum, which announcedValue may report.
        val optimum = fixed.first().second
        val sheet = improved.sheetOf(solver::value)
        val build = improved.buildOf(solver::value)
        // For each damage target, damage is recomputed with the business use cases and compared
        // with the solver's damage score; any mismatch throws IllegalStateException out of the
        // flow.
        request.damageTargets.forEach { target ->
            val stats = ComputeBuildStatsUseCase()(build, problem.sets, problem.templates)
            val actor = target.strike.withSpellModifiers(
                build.loadout.equipped.flatMap { it.spellModifiers },
            )
            val independent = ComputeDamageUseCase()(
                actor,
                stats,
                target.context,
                target.target,
            )
            check(
                target.score(independent) == solver.value(improved.damageScoreOf(target)),
            ) { "Damage objective disagrees with independent business evaluation" }
        }
        val announced = announcedValue(request, improved, optimum, solver::value)
        val elapsed = System.currentTimeMillis() - startedAt
        // Example: required 100, sheet value 80, plus a substitution whose source is worth 30,
        // gives achieved 110.
        val outcomes = request.minimums.map { (characteristicId, consigned) ->
            val substituted = substitutedSharesOf(request, characteristicId, sheet)
            ConstraintOutcome(
                characteristicId = characteristicId,
                required = consigned,
                achieved = (sheet[characteristicId] ?: 0) + substituted.values.sum(),
                substituted = substituted,
            )
        }
        scope.send(
            OptimizationUpdate.Finished(
                OptimizationResult(
                    build = build,
                    objectiveValue = announced,
                    isProven = true,
                    solveMillis = elapsed,
                    constraints = outcomes,
                    assumedItemIds = improved.assumedItemIds(solver::value),
                    candidateCount = improved.candidateCount,
                    sheet = sheet,
                    forgeWeight = improved.forgeWeightOf(solver::value),
                ),
            ),
        )
    }

    /**
     * The value reported to the user. Set lexicographically, this is the
     * achieved value of the first characteristic asked for, read back from the
     * solution; otherwise it is the optimum of the first stage.
     */
    private fun announcedValue(
        request: OptimizationRequest,
        assembly: CpSatAssembly,
        optimum: Long,
        valueOf: (IntVar) -> Long,
    ): Long = when {
        // A damage request, like a weighted one, reports the first-stage optimum as it stands.
        request.damage != null -> optimum
        request.strategy == ObjectiveStrategy.WEIGHTED -> optimum
        else -> {
            // Lexicographic reports the solved value of the first demanded characteristic; if the
            // objective list is empty, the first-stage optimum is used.
            val escalated = request.objective.firstOrNull()
            if (escalated == null) optimum else {
                assembly.demandedValueOf(escalated.characteristicId, valueOf)
            }
        }
    }

    /**
     * For each counted substitution that targets the characteristic, the whole sheet value of its
     * source is taken as the share. Example: a source at 40 gives 40, and a source at 0 is
     * dropped.
     */
    private fun substitutedSharesOf(
        request: OptimizationRequest,
        characteristicId: Int,
        sheet: Map<Int, Int>,
    ): Map<StatSubstitution, Int> =
        StatSubstitution.counted(request.substitutions)
            .filter { characteristicId in it.targetCharacteristicIds }
            .mapNotNull { substitution ->
                val share = sheet[substitution.sourceCharacteristicId] ?: 0
                if (share == 0) null else substitution to share
            }
            .toMap()

    private fun loadSolver() {
        // synchronized to serialise JNI loading and avoid race conditions
        synchronized(LOADER_LOCK) {
            // The lock is held in the companion, so calls from every instance are serialised.
            Loader.loadNativeLibraries()
        }
    }

    /**
     * Forwards CP-SAT's own summary lines, rate-limited to one progress
     * emission every 250 ms. Every line still reaches the portfolio log;
     * throttling only drops progress emissions.
     */
    private class PortfolioReporter(
        private val portfolio: PortfolioLog,
        private val producer: ProducerScope<OptimizationUpdate>,
        private val fixedPrimary: Long?,
        private val stageName: String,
    ) {
        /**
         * Volatile because log lines arrive on solver threads, not on the coroutine.
         */
        @Volatile
        private var lastEmit = 0L

        fun accept(line: String) {
            portfolio.accept(line)
            val now = System.currentTimeMillis()
            // lastEmit starts at 0, so the first line always emits. Example: lines at 0, 100 and
            // 300 ms emit at 0 and 300 only.
            if (now - lastEmit < REPORT_INTERVAL_MILLIS) return
            lastEmit = now
            // A pinned first-stage score replaces both the log's best value and its bound.
            val current = fixedPrimary ?: portfolio.getBestValue()
            val bound = fixedPrimary ?: portfolio.getUpperBound()
            val snapshot = portfolio.snapshot()
            // trySend drops the update when the channel cannot take it, because this callback
            // cannot suspend.
            producer.trySend(
                OptimizationUpdate.Searching(
                    bestValue = current,
                    upperBound = bound,
                    bestBuild = null,
                    portfolio = snapshot,
                    stageLabel = stageName,
                ),
            )
        }
    }

    /**
     * Solution callback emitting each solution found, with the best objective
     * and the live CP-SAT bound, unless a primary optimum is already pinned.
     */
    private class ProgressCallback(
        private val assembly: CpSatAssembly,
        private val producer: ProducerScope<OptimizationUpdate>,
        private val portfolio: PortfolioLog,
        private val objective: IntVar,
        private val fixedPrimary: Long?,
        private val stageName: String,
    ) : CpSolverSolutionCallback() {
        override fun onSolutionCallback() {
            // As in the reporter, a pinned primary score overrides both reported numbers.
            val optimum = fixedPrimary ?: value(objective)
            // bestObjectiveBound is a double, so it is rounded to the nearest Long.
            val bound = fixedPrimary ?: Math.round(bestObjectiveBound())
            // The full build is rebuilt from each solution's variable values.
            val build = assembly.buildOf(::value)
            val portfolio = portfolio.snapshot()
            producer.trySend(
                OptimizationUpdate.Searching(
                    bestValue = optimum,
                    upperBound = bound,
                    bestBuild = build,
                    portfolio = portfolio,
                    stageLabel = stageName,
                ),
            )
        }
    }

    /**
     * Tracks the CpSolver currently working, so the channel can stop it; a
     * solver attached after a stop was requested is stopped immediately.
     */
    internal class SolveSession {
        // @Volatile makes updates visible across all threads immediately
        @Volatile
        var isStopped: Boolean = false
            /**
             * Only stop() sets this, and nothing clears it, so a session stops once and stays
             * stopped.
             */
            private set

        /** Resident memory in MiB reported when the ceiling watchdog stopped
         * the search; null when it never had to intervene. */
        @Volatile
        var ceilingHitAtMebibytes: Int? = null
            /**
             * Set only by stopAtCeiling; solveStages reads it after solve returns.
             */
            private set

        /**
         * The solver of the current stage, replaced by each attach.
         */
        @Volatile
        private var solver: CpSolver? = null

        /** Called by the watchdog when memory crosses the ceiling. */
        fun stopAtCeiling(residentMebibytes: Int) {
            // Recorded before stopping, so the value is already set when solve returns.
            ceilingHitAtMebibytes = residentMebibytes
            stop()
        }

        /**
         * With stop() setting the flag first and attach() storing the solver first, a stop racing
         * an attach still reaches the new solver.
         */
        fun attach(newSolver: CpSolver) {
            solver = newSolver
            if (isStopped) {
                newSolver.stopSearch()
            }
        }

        /**
         * Can be called by awaitClose, by the watchdog, or more than once; each call requests a
         * stop of the current solver, if any.
         */
        fun stop() {
            isStopped = true
            solver?.stopSearch()
        }
    }

    /**
     * One solve in the sequence. Its objective is built from [lines], or is
     * the forge-only tie-break when [lines] is null; [attacks], when given,
     * adds damage objectives to it.
     */
    private class SolveStage(
        private val lines: List<ObjectiveLine>?,
        private val attacks: List<DamageObjective>? = null,
    ) {
        /**
         * Null lines give the forge tie-break. Otherwise lines build the objective, with attacks
         * added when they are non-null.
         */
        fun objectiveIn(assembly: CpSatAssembly): IntVar = when {
            lines == null -> assembly.forgeTieBreakOf()
            attacks == null -> assembly.objectiveOf(lines)
            else -> assembly.objectiveOf(lines, attacks)
        }
    }

    /**
     * Diagnostic trace of a solve; records the candidate count once the
     * candidates are loaded.
     */
    internal class SolveTrace {
        /**
         * Written on the io coroutine and read elsewhere, hence volatile.
         */
        @Volatile
        var candidateCount: Int? = null
    }

    private companion object {
        /**
         * One lock object for all instances, used to serialise native library loading.
         */
        val LOADER_LOCK = Any()
        /**
         * Minimum gap between two progress emissions from solver log lines.
         */
        const val REPORT_INTERVAL_MILLIS = 250L
    }
}
