package fr.selsalin.dostuff.domain.model.craft

/** Un métier d'artisanat. */
data class CraftJob(
    val id: Int,
    val name: String,
    val iconId: Int,
)
