package fr.selsalin.dostuff.domain.model.jobxp

/**
 * Settings for one plan: what to optimise and how prices count.
 */
data class PlanOptions(
    val objective: PlanObjective,
    /** false = ignorer les prix. */
    val usePrices: Boolean,
    /** true = écarter les ingrédients sans prix fiable. */
    val reliableOnly: Boolean,
)
