/*
 * These tests drive three craft use cases on shared immutable fixtures. ComputeCraftPlanUseCase
 * turns a build's items, the set of retained item ids, recipes and resources into a plan.
 * PriceCraftPlanUseCase then prices that plan's `ingredients` from either average prices or listed
 * lots. CompareCraftsUseCase ranks XP recipes against priced ingredients. Each test creates its
 * own use case instances, so no state carries between tests.
 */
package fr.selsalin.dostuff.domain

import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.craft.CraftExclusion
import fr.selsalin.dostuff.domain.model.craft.CraftIngredientClaim
import fr.selsalin.dostuff.domain.model.craft.CraftJobDemand
import fr.selsalin.dostuff.domain.model.craft.CraftPlanItem
import fr.selsalin.dostuff.domain.model.craft.CraftPriceSource
import fr.selsalin.dostuff.domain.model.craft.CraftResource
import fr.selsalin.dostuff.domain.model.craft.Recipe
import fr.selsalin.dostuff.domain.model.craft.RecipeLine
import fr.selsalin.dostuff.domain.model.craftprofit.CraftRanking
import fr.selsalin.dostuff.domain.model.craftprofit.CraftReadReason
import fr.selsalin.dostuff.domain.model.jobxp.PriceQuality
import fr.selsalin.dostuff.domain.model.jobxp.PricedIngredient
import fr.selsalin.dostuff.domain.model.jobxp.XpIngredient
import fr.selsalin.dostuff.domain.model.jobxp.XpRecipe
import fr.selsalin.dostuff.domain.model.prices.AveragePrice
import fr.selsalin.dostuff.domain.model.prices.ItemPrice
import fr.selsalin.dostuff.domain.model.prices.ListingPrice
import fr.selsalin.dostuff.domain.usecase.craft.ComputeCraftPlanUseCase
import fr.selsalin.dostuff.domain.usecase.craft.PriceCraftPlanUseCase
import fr.selsalin.dostuff.domain.usecase.craftprofit.CompareCraftsUseCase
import fr.selsalin.dostuff.item
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CraftPlanTest {
    /**
     * The same ring instance appears twice in `items`, and the plan merges the two into one entry
     * with two occurrences.
     */
    private val ring = item(1, EquipmentSlot.RING)
    /**
     * Items 4, 5 and 6 are the non-craftable pieces. The assertion expects them, in this order, as
     * QUEST, BREEDING and NO_RECIPE. The cape has a recipe but is not in the retained set.
     */
    private val items = listOf(
        ring, ring, item(2, EquipmentSlot.HAT), item(3, EquipmentSlot.CAPE),
        item(4, EquipmentSlot.DOFUS, typeName = "Dofus"),
        item(5, EquipmentSlot.PET, typeName = "Dragodinde"),
        item(6, EquipmentSlot.AMULET),
    )
    /**
     * Job 10 covers the ring and the hat, and job 20 only the cape. The expected
     * CraftJobDemand(10, 2, 80) carries 80, the larger third argument of the two job-10 recipes.
     */
    private val recipes = listOf(
        Recipe(1, 10, 50, listOf(RecipeLine(100, 3), RecipeLine(101, 1))),
        Recipe(2, 10, 80, listOf(RecipeLine(100, 2))),
        Recipe(3, 20, 30, listOf(RecipeLine(102, 5))),
    )
    /**
     * ingredientsByLevel lists 101 before 100 even though 100 comes first by id. That puts the
     * resource whose last value is 60 ahead of the one at 1.
     */
    private val resources = listOf(CraftResource(100, "Laine", 0, 1), CraftResource(101, "Plume", 0, 60))

    @Test
    fun `the craft plan of a build counts duplicates, keeps only retained pieces and says why others are out`() {
        // Only ids 1 and 2 are retained, the ring and the hat, so the cape's resource 102 never
        // reaches the ingredients.
        val plan = ComputeCraftPlanUseCase()(items, setOf(1, 2), recipes, resources)

        assertEquals(2, (plan.items[0] as CraftPlanItem.Craftable).occurrences)
        // Ring, hat and cape make three craftable entries, but only two of them are retained.
        assertEquals(3 to 2, plan.craftableCount to plan.retainedCount)
        assertEquals(
            listOf(CraftExclusion.QUEST, CraftExclusion.BREEDING, CraftExclusion.NO_RECIPE),
            plan.items.filterIsInstance<CraftPlanItem.NotCraftable>().map { it.exclusion },
        )
        // A job whose pieces are all left aside stays listed with no demand.
        assertEquals(listOf(CraftJobDemand(10, 2, 80), CraftJobDemand(20, 0, null)), plan.jobs)
        // 3 wool per ring × 2 rings + 2 for the hat; the cape's 102 is not retained.
        assertEquals(listOf(100 to 8, 101 to 2), plan.ingredients.map { it.resourceId to it.totalQuantity })
        // Each claim records which retained item pulls how much wool: the rings take 3 × 2 = 6 and
        // the hat takes 2.
        assertEquals(listOf(CraftIngredientClaim(1, 6), CraftIngredientClaim(2, 2)), plan.ingredients[0].claims)
        assertEquals(listOf(101, 100), plan.ingredientsByLevel().map { it.resourceId })
    }

    @Test
    fun `the plan is priced from the average or the cheapest lots, and flags what is missing or stale`() {
        val plan = ComputeCraftPlanUseCase()(items, setOf(1, 2), recipes, resources)
        // Wool has an average of 12 and lots of [10, 90] observed at time 5. The feather has only
        // an average of 7 and no listing.
        val prices = mapOf(
            100 to ItemPrice(100, "Laine", AveragePrice(12, 0), ListingPrice(listOf(10, 90), observedAtEpochMilli = 5), 0),
            101 to ItemPrice(101, "Plume", AveragePrice(7, 0), null, 0),
        )
        val price = PriceCraftPlanUseCase()

        val average = price(plan.ingredients, prices, CraftPriceSource.AVERAGE, null)
        // Average pricing multiplies each total by its average: 8 × 12 = 96 and 2 × 7 = 14, which
        // sum to 110.
        assertEquals(listOf(96L, 14L), average.ingredients.map { it.cost })
        assertEquals(110L, average.totalCost)

        // 8 wool from lots of 1 at 10 and of 10 at 90: eight singles (80) beat one lot of ten.
        val market = price(plan.ingredients, prices, CraftPriceSource.HDV, staleBeforeEpochMilli = 10)
        assertEquals(80L, market.ingredients[0].cost)
        // The wool lots were observed at 5, before the stale cutoff of 10, so they still price the
        // line but are flagged STALE.
        assertEquals(CraftReadReason.STALE, market.ingredients[0].readReason)
        // With no listing for the feather, its line reports AVERAGE as its read reason.
        assertEquals(CraftReadReason.AVERAGE, market.ingredients[1].readReason)
        assertNull(market.totalCost) // the feather has no listing
        assertEquals(1, market.missingCount)
    }

    @Test
    fun `craft opportunities are quoted from lots and ranked, unpriced ones last`() {
        // A local builder for a one-ingredient XpRecipe; only the result id, the level and the
        // ingredient vary.
        fun recipe(result: Int, level: Int, ingredient: Int, quantity: Int) = XpRecipe(result, 1, level, 1, 100.0, listOf(XpIngredient(ingredient, quantity)))
        // Recipe 903 sits at level 60, outside the 1..50 range passed to every ranking, so it
        // never appears.
        val recipes = listOf(recipe(900, 10, 100, 2), recipe(901, 20, 101, 1), recipe(902, 30, 102, 1), recipe(903, 60, 100, 1))
        // 900 resells at 50 and 901 at 400. Neither 902 nor its ingredient 102 has a price, so 902
        // stays unpriced.
        val prices = mapOf(
            100 to PricedIngredient(10, listOf(10, 90), reliable = true, observedAtEpochMilli = 100),
            101 to PricedIngredient(100, null, reliable = false, observedAtEpochMilli = 100),
            900 to PricedIngredient(50, null, reliable = true, observedAtEpochMilli = 100),
            901 to PricedIngredient(400, null, reliable = true, observedAtEpochMilli = 100),
        )
        val compare = CompareCraftsUseCase()
        fun rank(ranking: CraftRanking, reliableOnly: Boolean = false) =
            compare(recipes, prices, 1..50, ranking, reliableOnly, staleBeforeEpochMilli = null)

        // 901 makes 400 − 100 = 300 and 900 makes 50 − 2 × 10 = 30. The unpriced 902 goes last.
        assertEquals(listOf(901, 900, 902), rank(CraftRanking.PROFIT).map { it.resultId })
        // By cost, 900 at 20 comes ahead of 901 at 100, and 902 follows with no cost.
        assertEquals(listOf(900, 901, 902), rank(CraftRanking.COST).map { it.resultId })
        val average = rank(CraftRanking.RETURN).first()
        // 901 returns 300 / 100 = 300 %, above 900's 30 / 20 = 150 %. Its cost rests on the
        // feather's average alone, so its quality is AVERAGE.
        assertEquals(300.0 to PriceQuality.AVERAGE, average.returnPercent to average.costQuality)
        // Reliable prices only: the feather's average no longer prices 901, and it is flagged for a read.
        val strict = rank(CraftRanking.PROFIT, reliableOnly = true)
        assertEquals(listOf(900, 901, 902), strict.map { it.resultId })
        // The second entry is 901, now unpriced, and it lists the feather 101 as the id needing a
        // capture.
        assertEquals(listOf(101), strict[1].captureIds)
        // Ten crafts need 20 wool: two lots of ten (180) beat twenty singles (200).
        assertEquals(180L to 500L, compare(recipes, prices, 10..10, CraftRanking.COST, false, null, craftCount = 10).single().let { it.cost to it.resale })
    }
}
