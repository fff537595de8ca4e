package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.optimize.OptimizationResult
import fr.selsalin.dostuff.domain.model.optimize.SubsolverActivity

/**
 * Lifecycle of the most recent (or in-progress) solve.
 *
 * - [Idle] — no solve to report.
 * - [Searching] — a run is in flight; carries the live incumbent + bound (when
 *   available) plus the current portfolio sub-solver activity.
 * - [Proven] / [Stopped] — terminal outcomes (proven optimal vs stopped early).
 * - [Infeasible] — no valid build exists.
 */
@Immutable
sealed interface CalculatorPhase {
    data object Idle : CalculatorPhase

    /**
     * Both stats stay null until the run reports them; portfolio and stageLabel default to empty
     * and null so callers with no sub-solver data can omit them.
     */
    data class Searching(
        val bestValue: Long?,
        val upperBound: Long?,
        val bestBuild: BuildDefinition?,
        val portfolio: List<SubsolverActivity> = emptyList(),
        val stageLabel: String? = null,
    ) : CalculatorPhase

    data class Proven(val result: OptimizationResult) : CalculatorPhase
    /**
     * Unlike Searching, both fields are non-null, so a Stopped phase always has a build to show.
     */
    data class Stopped(val bestValue: Long, val build: BuildDefinition) : CalculatorPhase
    data object Infeasible : CalculatorPhase
}
