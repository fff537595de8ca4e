package fr.selsalin.dostuff.domain.model.craft

/**
 * Une ressource agrégée. [claims] liste d'où viennent ces quantités.
 */
data class CraftIngredient(
    val resourceId: Int,
    val name: String,
    val iconId: Int,
    val level: Int,
    val totalQuantity: Int,
    val claims: List<CraftIngredientClaim>,
)
