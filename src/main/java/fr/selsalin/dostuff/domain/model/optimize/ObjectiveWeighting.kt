package fr.selsalin.dostuff.domain.model.optimize

/**
 * Selects how ObjectiveWeights.defaultFor prices a characteristic; every result lies in
 * 1..MAXIMUM.
 */
enum class ObjectiveWeighting {
    /** Every pick weighs 1. */
    UNIFORM,

    /**
     * sqrt-softened Forge weight : the square root of the cost ratio to the cheapest stat, which narrows the
     * spread between cheap and expensive stats.
     */
    FORGE_SOFTENED,

    /**
     * The exact Forge weight : the cost ratio to the cheapest stat.
     */
    FORGE_FAITHFUL,
}
