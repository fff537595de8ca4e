package fr.selsalin.dostuff.domain.model.optimize

import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.build.BuildDefinition

/**
 * Progressive updates emitted while an optimization runs.
 */
sealed interface OptimizationUpdate {
    /**
     * Best build found so far and the upper bound. [bestValue] is the best objective
     * found so far, [upperBound] is the bound on the optimum. [portfolio] is the live
     * subsolver activity; empty by default.
     */
    data class Searching(
        val bestValue: Long?,
        val upperBound: Long?,
        val bestBuild: BuildDefinition?,
        val portfolio: List<SubsolverActivity> = emptyList(),
        /**
         * Label of the running search stage, or null.
         */
        val stageLabel: String? = null,
    ) : OptimizationUpdate

    /** The solver reached its memory ceiling before finishing. */
    data class StoppedAtMemoryCeiling(
        val ceilingMebibytes: Int,
        val residentMebibytes: Int,
    ) : OptimizationUpdate

    /** Final result. */
    data class Finished(
        val result: OptimizationResult,
    ) : OptimizationUpdate

    /**
     * No build satisfies the hard constraints. A definitive answer, with a different meaning
     * from a search that has not yet found a build and from one that fails on an error.
     */
    data object Infeasible : OptimizationUpdate

    /** The search could not run at all. */
    data class Failed(
        val error: DomainError,
    ) : OptimizationUpdate
}
