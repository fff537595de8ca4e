package fr.selsalin.dostuff.domain.model.craft

import fr.selsalin.dostuff.domain.model.craftprofit.CraftReadReason

/** Prix d'un ingrédient agrégé. */
data class CraftIngredientPrice(
    val resourceId: Int,
    val unitPrice: Double?,
    val cost: Long?,
    val readReason: CraftReadReason?,
)
