/*
 * Forge settings, disabled by default, bundling a tie-break, an objective weighting and a weight
 * cap that construction rejects outside 0..101.
 */
package fr.selsalin.dostuff.domain.model.optimize

data class ForgePolicy(
    val isEnabled: Boolean = false,
    val tieBreak: ForgeTieBreak = ForgeTieBreak.LEAST_FORGE,
    val weighting: ObjectiveWeighting = ObjectiveWeighting.FORGE_SOFTENED,
    val maximumWeight: Int = 101,
) {
    init {
        require(maximumWeight in 0..101)
    }

    /**
     * The default cap of 101 gives 10100.
     */
    val budgetHundredths: Int get() = maximumWeight * 100

    companion object {
        val Disabled = ForgePolicy()
    }
}
