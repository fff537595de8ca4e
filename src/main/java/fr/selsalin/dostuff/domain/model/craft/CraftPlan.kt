/*
 * Bundles planned items, per-job demands and aggregated ingredients; every count below is
 * recomputed from these lists on each access.
 */
package fr.selsalin.dostuff.domain.model.craft

data class CraftPlan(
    val items: List<CraftPlanItem>,
    val jobs: List<CraftJobDemand>,
    val ingredients: List<CraftIngredient>,
) {
    val craftableCount: Int
        get() = items.count { it is CraftPlanItem.Craftable }
    /**
     * Only craftable items flagged retained count; not-craftable items never do.
     */
    val retainedCount: Int
        get() = items.count { it is CraftPlanItem.Craftable && it.isRetained }
    val excludedCount: Int
        get() = items.count { it is CraftPlanItem.NotCraftable }

    /**
     * Total opérationnel : somme des quantités des lignes.
     */
    val unitTotal: Int
        get() = ingredients.sumOf { it.totalQuantity }

    /**
     * Returns a new list, highest level first, with level passed to ingredientOrder.
     */
    fun ingredientsByLevel(): List<CraftIngredient> = ingredients.sortedWith(
        ingredientOrder(compareByDescending<CraftIngredient> { it.level }),
    )
}
