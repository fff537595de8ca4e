package fr.selsalin.dostuff.domain.model.jobxp

/** État global du résultat. */
enum class PlanStatus { READY, TARGET_NOT_ABOVE_CURRENT, NOT_CRAFTABLE, STALLED }
