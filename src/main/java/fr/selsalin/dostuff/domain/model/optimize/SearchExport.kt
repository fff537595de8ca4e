package fr.selsalin.dostuff.domain.model.optimize

/**
 * A search's request and result.
 */
data class SearchExport(
    val request: OptimizationRequest,
    val objectiveValue: Long?,
    val isProven: Boolean,
    val solveMillis: Long,
    val candidateCount: Int,
)
