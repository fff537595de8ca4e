package fr.selsalin.dostuff.domain.model.optimize

/**
 * Live activity of one subsolver in the portfolio, read from the engine while the search
 * runs: what it has contributed so far and whether it has finished.
 */
data class SubsolverActivity(
    val name: String,
    val solutions: Int,
    val bounds: Int,
    val isDone: Boolean,
    val foundFirst: Boolean,
    val foundBest: Boolean,
) {
    /**
     * Computed on each read rather than stored, so equals and copy ignore it.
     */
    val contributions: Int get() = solutions + bounds
}
