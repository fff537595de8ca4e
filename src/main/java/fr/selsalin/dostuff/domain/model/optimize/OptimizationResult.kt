package fr.selsalin.dostuff.domain.model.optimize

import fr.selsalin.dostuff.domain.model.build.BuildDefinition

/**
 * forgeWeight defaults to 0, so a result built without a forge plan reports no Forge weight.
 */
data class OptimizationResult(
    val build: BuildDefinition,
    val objectiveValue: Long,
    private val isProven: Boolean,
    val solveMillis: Long,
    val constraints: List<ConstraintOutcome>,
    val assumedItemIds: List<Int>,
    val candidateCount: Int,
    /** The resulting set's effective characteristic values. */
    val sheet: Map<Int, Int>,
    /** The plan's total Forge weight. */
    val forgeWeight: Int = 0,
)
