/*
 * Builds a craft plan from worn equipment. Each distinct item becomes craftable when some recipe
 * produces it, otherwise not craftable with an exclusion reason. Job demands are ordered by all
 * craftable items but counted only from retained ones, and ingredient totals come only from
 * retained items. Everything derives from the arguments, with no shared state.
 */
package fr.selsalin.dostuff.domain.usecase.craft

import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.craft.CraftExclusion
import fr.selsalin.dostuff.domain.model.craft.CraftIngredient
import fr.selsalin.dostuff.domain.model.craft.CraftIngredientClaim
import fr.selsalin.dostuff.domain.model.craft.CraftJobDemand
import fr.selsalin.dostuff.domain.model.craft.CraftPlan
import fr.selsalin.dostuff.domain.model.craft.CraftPlanItem
import fr.selsalin.dostuff.domain.model.craft.CraftResource
import fr.selsalin.dostuff.domain.model.craft.Recipe
import fr.selsalin.dostuff.domain.model.craft.ingredientOrder

/** Pure: derives the [CraftPlan] from equipped items, their recipes, and the retain set. */
class ComputeCraftPlanUseCase {

    operator fun invoke(
        items: List<EquipmentItem>,
        retainedItemIds: Set<Int>,
        recipes: List<Recipe>,
        resources: List<CraftResource>,
    ): CraftPlan {
        // associateBy keeps the last recipe when two share a resultId.
        val recipeByResult = recipes.associateBy { it.resultId }
        // distinctBy keeps first-seen order, while occurrences counts duplicates, so two identical
        // rings give one plan item worn twice.
        val distinct = items.distinctBy { it.id }
        val occurrences = items.groupingBy { it.id }.eachCount()

        val planItems = distinct.map { item ->
            val recipe = recipeByResult[item.id]
            // getValue cannot fail here, because every distinct id was counted from the same list.
            val worn = occurrences.getValue(item.id)
            if (recipe == null) {
                CraftPlanItem.NotCraftable(item.id, worn, exclusionOf(item))
            } else {
                CraftPlanItem.Craftable(
                    itemId = item.id,
                    occurrences = worn,
                    recipe = recipe,
                    isRetained = item.id in retainedItemIds,
                )
            }
        }

        val craftableItems = planItems.filterIsInstance<CraftPlanItem.Craftable>()
        return CraftPlan(
            planItems,
            jobDemands(craftableItems),
            aggregate(craftableItems.filter { it.isRetained }, resources),
        )
    }

    /** One demand per crafting job, in first-seen order. */
    private fun jobDemands(craftable: List<CraftPlanItem.Craftable>): List<CraftJobDemand> {
        // Jobs of unretained items still appear, so a job with no retained pieces yields a count
        // of 0 and a null level.
        val order = craftable.map { it.recipe.jobId }.distinct()
        return order.map { jobId ->
            val group = craftable.filter { it.isRetained && it.recipe.jobId == jobId }
            // Count of retained pieces and the highest job level they require.
            CraftJobDemand(
                jobId,
                group.size,
                group.maxOfOrNull { it.recipe.jobLevel },
            )
        }
    }

    /** Multiplies each retained piece's recipe lines by its duplicate count, grouped by ingredient. */
    private fun aggregate(
        retained: List<CraftPlanItem.Craftable>,
        resources: List<CraftResource>,
    ): List<CraftIngredient> {
        val resourceById = resources.associateBy { it.id }
        // LinkedHashMap keeps ingredients in first-seen order until the final sort.
        val claims = LinkedHashMap<Int, MutableList<CraftIngredientClaim>>()
        // Each recipe line is scaled by how many copies are worn: a line of 3 on an item worn
        // twice claims 6.
        retained.forEach { item ->
            item.recipe.lines.forEach { line ->
                val needed = line.quantity * item.occurrences
                claims.getOrPut(line.ingredientId) { mutableListOf() }
                    .add(CraftIngredientClaim(item.itemId, needed))
            }
        }
        // Claims from several items add up, so claims of 6 and 4 give a total of 10.
        return claims.map { (ingredientId, list) ->
            val resource = resourceById[ingredientId]
            // An ingredient with no matching resource still appears, with an empty name and zero
            // icon and level.
            CraftIngredient(
                resourceId = ingredientId,
                name = resource?.name.orEmpty(),
                iconId = resource?.iconId ?: 0,
                level = resource?.level ?: 0,
                totalQuantity = list.sumOf { it.quantity },
                claims = list.toList(),
            )
        }.sortedWith(ingredientOrder(compareByDescending<CraftIngredient> { it.totalQuantity }))
    }

    /**
     * The Dofus check runs first, and mount types count as breeding only in the PET slot; anything
     * else means no recipe.
     */
    private fun exclusionOf(item: EquipmentItem): CraftExclusion = when {
        item.typeName == DOFUS_TYPE -> CraftExclusion.QUEST
        item.slot == EquipmentSlot.PET && item.typeName in MOUNT_TYPES -> CraftExclusion.BREEDING
        else -> CraftExclusion.NO_RECIPE
    }

    private companion object {
        const val DOFUS_TYPE = "Dofus"
        val MOUNT_TYPES = setOf("Dragodinde", "Volkorne", "Muldo", "Montilier")
    }
}
