/*
 * One item's share of an aggregated ingredient's total quantity.
 */
package fr.selsalin.dostuff.domain.model.craft

data class CraftIngredientClaim(
    val itemId: Int,
    val quantity: Int,
)
