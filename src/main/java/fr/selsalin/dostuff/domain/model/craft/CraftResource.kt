package fr.selsalin.dostuff.domain.model.craft

/** Une ressource de craft : identifiant, nom, icône et niveau. */
data class CraftResource(
    val id: Int,
    val name: String,
    val iconId: Int,
    val level: Int,
)
