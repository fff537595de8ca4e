package fr.selsalin.dostuff.domain

import fr.selsalin.dostuff.domain.model.jobxp.PlanObjective
import fr.selsalin.dostuff.domain.model.jobxp.PlanOptions
import fr.selsalin.dostuff.domain.model.jobxp.PlanStatus
import fr.selsalin.dostuff.domain.model.jobxp.PricedIngredient
import fr.selsalin.dostuff.domain.model.jobxp.XpIngredient
import fr.selsalin.dostuff.domain.model.jobxp.XpRecipe
import fr.selsalin.dostuff.domain.usecase.jobxp.BuildLevelingPlanUseCase
import kotlin.test.Test
import kotlin.test.assertEquals

class LevelingPlanTest {
    private val plan = BuildLevelingPlanUseCase()
    private val floors = listOf(0L, 0L, 100L, 250L) // level 1→2 takes 100 XP, 2→3 takes 150
    // A gives 20 XP at job level 1 and 18 at level 2; B gives nothing before level 2, then 40.
    private val a = XpRecipe(500, 1, 1, 1, -1.0, listOf(XpIngredient(100, 2)))
    private val b = XpRecipe(501, 1, 2, 2, -1.0, listOf(XpIngredient(101, 1), XpIngredient(100, 1)))
    private val fastest = PlanOptions(PlanObjective.FASTEST, usePrices = false, reliableOnly = false)

    @Test
    fun `a levelling plan crafts level by level and carries the surplus over`() {
        val result = plan(1, 0, 3, listOf(a, b), fastest, emptyMap(), floors)

        assertEquals(PlanStatus.READY, result.status)
        assertEquals(listOf(Triple(500, 5L, 100L), Triple(501, 4L, 160L)), result.segments.map { Triple(it.resultId, it.crafts, it.experienceTotal) })
        assertEquals(listOf(100 to 14L, 101 to 4L), result.ingredients.map { it.itemId to it.quantity })
        // 120 XP already into level 1 covers it, and the 20 left shorten level 2 to 130: still 4 crafts of B.
        assertEquals(listOf(501), plan(1, 120, 3, listOf(a, b), fastest, emptyMap(), floors).segments.map { it.resultId })
    }

    @Test
    fun `the cheapest objective prices crafts against the observed lots`() {
        val prices = mapOf(
            100 to PricedIngredient(10, listOf(10, 90), reliable = true, observedAtEpochMilli = 1),
            101 to PricedIngredient(1000, null, reliable = false, observedAtEpochMilli = null),
        )
        val result = plan(1, 0, 3, listOf(a, b), PlanOptions(PlanObjective.CHEAPEST, true, false), prices, floors)
        // A stays cheaper per XP, so its segments merge: 5 crafts then 9 (150 / 18 rounded up).
        assertEquals(listOf(Triple(500, 1 to 3, 14L)), result.segments.map { Triple(it.resultId, it.levelFrom to it.levelTo, it.crafts) })
        assertEquals(260L, result.totalKamas) // 28 wool: two lots of ten (180) and eight singles (80)
    }

    @Test
    fun `the plan stalls, refuses or slices as its inputs demand`() {
        assertEquals(PlanStatus.STALLED, plan(1, 0, 3, listOf(b), fastest, emptyMap(), floors).status)
        assertEquals(PlanStatus.TARGET_NOT_ABOVE_CURRENT, plan(3, 0, 9, listOf(a), fastest, emptyMap(), floors).status)
        assertEquals(PlanStatus.NOT_CRAFTABLE, plan(1, 0, 3, emptyList(), fastest, emptyMap(), floors).status)

        // At most 12 wool: B stops after 2 crafts, then the best recipe overruns the limit and flags it.
        val capped = plan(1, 0, 3, listOf(a, b), fastest, emptyMap(), floors, maxPerResource = 12)
        assertEquals(listOf(100), capped.cappedItemIds)
        assertEquals(listOf(5L, 4L), capped.segments.map { it.crafts })

        // Wool weighs 5 and feathers 1: trips of 30 pods hold 3 crafts of A, then the rest.
        val trips = plan(1, 0, 3, listOf(a, b), fastest, emptyMap(), floors, weights = mapOf(100 to 5, 101 to 1), podBudget = 30).trips
        assertEquals(listOf(30L, 26L, 18L), trips.map { it.weight })
    }
}
