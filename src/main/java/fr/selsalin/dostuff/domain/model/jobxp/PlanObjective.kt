package fr.selsalin.dostuff.domain.model.jobxp

/** Ce que l'on cherche à optimiser. */
enum class PlanObjective { CHEAPEST, FASTEST, BALANCED }
