package fr.selsalin.dostuff.domain.model.craft

/**
 * Estimation du coût d'un craft, ingrédient par ingrédient.
 *
 * Un ingrédient sans prix a un coût null : le total n'est alors pas
 * chiffrable.
 */
data class CraftPriceEstimate(val ingredients: List<CraftIngredientPrice>) {
    /** Coût total, null si un ingrédient n'a pas de prix. */
    val totalCost: Long?
        get() = if (ingredients.all { it.cost != null }) ingredients.sumOf { it.cost!! } else null

    /** Somme des coûts connus, les ingrédients sans prix comptant pour 0. */
    val knownCost: Long
        get() = ingredients.sumOf { it.cost ?: 0L }

    /** Nombre d'ingrédients sans prix. */
    val missingCount: Int
        get() = ingredients.count { it.cost == null }
}
