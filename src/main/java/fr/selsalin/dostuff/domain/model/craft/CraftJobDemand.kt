package fr.selsalin.dostuff.domain.model.craft

/** Nombre de cases retenues demandées par un métier. */
data class CraftJobDemand(
    val jobId: Int,
    val retainedCount: Int,
    /** Niveau minimal de métier, s'il est connu. */
    val requiredLevel: Int?,
)
