/*
 * Pairs an ingredient item id with the quantity an XpRecipe lists.
 */
package fr.selsalin.dostuff.domain.model.jobxp

data class XpIngredient(val itemId: Int, val quantity: Int)
