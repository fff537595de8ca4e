package fr.selsalin.dostuff.domain.model.optimize

/**
 * Under LEXICOGRAPHIC, the order of the objective lines sets their priority.
 */
enum class ObjectiveStrategy {
    /** Maximize the weighted sum over [OptimizationRequest.objective] (the default). */
    WEIGHTED,

    /** Maximize by priority : the first objective characteristic, then the next, never sacrificing an earlier one. */
    LEXICOGRAPHIC,
}
