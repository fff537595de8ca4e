/*
 * Checks the rules behind a build's numbers with ComputeBuildStatsUseCase and the models of a
 * build. The tests cover how stats add up from every source, the price in points of each tier of a
 * characteristic, and the budget awarded by level. They also check that one position never holds
 * both a forge and a transcendence, and how conditions parsed by CriteriaParser report the parts
 * that are not met. The last check counts copies of a piece worn against the set rules. Each test
 * builds a BuildDefinition step by step with its with and equipping methods and checks either the
 * definition itself or the stats computed from it.
 */
package fr.selsalin.dostuff.domain

import fr.selsalin.dostuff.data.encyclopedia.CriteriaParser
import fr.selsalin.dostuff.domain.model.ConditionComparison
import fr.selsalin.dostuff.domain.model.ConditionOperand
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.ConditionCheck
import fr.selsalin.dostuff.domain.model.build.EquipmentRuleViolation
import fr.selsalin.dostuff.domain.model.build.EquipmentRules
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic.AGILITY
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic.CHANCE
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic.STRENGTH
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic.VITALITY
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic.WISDOM
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.domain.model.build.TranscendenceTier
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.item
import fr.selsalin.dostuff.stat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BuildStatsTest {
    private val compute = ComputeBuildStatsUseCase()
    /**
     * The hat's first position, where each forge and transcendence in these tests is placed.
     */
    private val hatPosition = LoadoutPosition(EquipmentSlot.HAT, 0)

    @Test
    fun `a build's stats fold scrolls, allocation, worn pieces, forge, set bonus and base values`() {
        // The hat's stat on characteristic 10 runs from 20 to 40, and both pieces belong to set 7,
        // so wearing both triggers the set's two-piece bonus.
        val hat = item(1, EquipmentSlot.HAT, listOf(stat(10, 20, 40), stat(13, 10)), setId = 7)
        val cape = item(2, EquipmentSlot.CAPE, emptyList(), setId = 7)
        // The set grants 20 of effect 25 once two of its pieces are worn.
        val set = EquipmentSet(7, "Panoplie", 200, listOf(1, 2), listOf(1, 2), mapOf(2 to listOf(stat(25, 20))))
        val build = BuildDefinition(level = 200)
            .withScroll(STRENGTH, 100)
            .withAllocation(STRENGTH, 150)
            .equipping(hat, null)
            .equipping(cape, null)
            .withForge(hatPosition, ItemForge(rolls = mapOf(10 to 50)))
            .withForgemagic(16, 3)

        val stats = compute(build, sets = mapOf(7 to set))

        assertEquals(200, build.pointsSpent) // 100 at 1 + 50 at 2
        // A level-200 build is awarded 995 points (5 per level after the first), and 995 - 200
        // spent leaves 795.
        assertEquals(795, stats.pointsRemaining)
        val strength = stats.breakdownOf(STRENGTH)
        // The base adds the scroll and the allocation, 100 + 150, with no equipment.
        assertEquals(250, strength.base)
        assertEquals(300, strength.total) // the forge lifts the natural 40 to 50
        // valueOf(10) is strength's total, because characteristic 10 is strength.
        assertEquals(300, stats.valueOf(10))
        assertEquals(10, stats.valueOf(13))
        assertEquals(20, stats.valueOf(25)) // two pieces of set 7
        assertEquals(1050, stats.valueOf(0)) // 55 + 199 * 5
        assertEquals(7, stats.valueOf(1))
        assertEquals(2500, stats.valueOf(40)) // 1000 + 300 * 5
        assertEquals(310, stats.valueOf(44)) // strength + chance
        assertEquals(101, stats.valueOf(48)) // 100 + chance / 10
        listOf(92, 88, 89, 90, 91).forEach { assertEquals(3, stats.valueOf(it)) } // generic damage
    }

    @Test
    fun `the point budget prices elemental tiers and never lets an allocation exceed the pool`() {
        // Strength costs 1 point each up to 100, then 2 each: 100 + 50 × 2 = 200.
        assertEquals(200, STRENGTH.pointsToReach(150))
        // Agility costs 1, 2, 3 and 4 points per value over each block of 100: 100 + 200 + 300 +
        // 400 = 1000.
        assertEquals(1000, AGILITY.pointsToReach(400))
        // 201 points buy 150; the extra point is not enough for a 151st, which costs 2.
        assertEquals(150, STRENGTH.valueAffordableWith(201))
        // Wisdom costs 3 points per value from the start.
        assertEquals(30, WISDOM.pointsToReach(10))

        val full = BuildDefinition(level = 200).withAllocation(VITALITY, 5000)
        // The allocation is capped at the 995 points a level-200 build is awarded, with vitality
        // at 1 point per value.
        assertEquals(995, full.allocationOf(VITALITY))
        // With the pool spent, a new allocation gets nothing.
        assertEquals(0, full.withAllocation(CHANCE, 50).allocationOf(CHANCE))
        // Re-targeting a stat hands its own points back: 595 points left buy 298 strength.
        assertEquals(298, full.withAllocation(VITALITY, 400).withAllocation(STRENGTH, 999).allocationOf(STRENGTH))
        assertFalse(compute(full).isOverBudget)

        // A level drop keeps the allocation and shows the build over budget.
        val dropped = full.withLevel(10)
        // Level 10 awards 5 × 9 = 45 points.
        assertEquals(45, dropped.pointsAwarded)
        // The allocation is kept at 995, so 45 - 995 = -950.
        assertEquals(-950, compute(dropped).pointsRemaining)
        assertTrue(compute(dropped).isOverBudget)
        // Nothing can be bought while the points remaining are negative.
        assertEquals(0, dropped.maximumAffordable(STRENGTH))
    }

    @Test
    fun `a position holds a forge or a transcendence, never both`() {
        // A rune that adds 5 to characteristic 10.
        val rune = TranscendenceRune(10, TranscendenceTier.entries.first(), 5, 1, 0, "Rune")
        val hat = item(1, EquipmentSlot.HAT, listOf(stat(10, 40)))
        val forged = BuildDefinition().equipping(hat, null).withForge(hatPosition, ItemForge(rolls = mapOf(10 to 45)))
        // Adding a transcendence clears the forge already on the same position.
        val transcended = forged.withTranscendence(hatPosition, rune)
        assertTrue(transcended.forges.isEmpty())
        // The forge's 45 no longer counts: the natural 40 plus the rune's 5 gives 45.
        assertEquals(45, compute(transcended).valueOf(10)) // 40 natural + 5 rune
        // The reverse holds too: a new forge clears the transcendence.
        assertTrue(transcended.withForge(hatPosition, ItemForge(rolls = mapOf(10 to 45))).transcendences.isEmpty())
        // Building a definition that holds both on one position fails with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            BuildDefinition(forges = mapOf(hatPosition to ItemForge(rolls = mapOf(10 to 1))), transcendences = mapOf(hatPosition to rune))
        }
        // Equipping another piece on the position starts it unforged.
        assertNull(forged.equipping(item(3, EquipmentSlot.HAT), 0).forges[hatPosition])
    }

    @Test
    fun `validity notes list the unmet conditions of a piece and the copies worn past the rules`() {
        // The map turns CS into characteristic 10 and CA into 14; Pk has no entry and is kept as
        // an opaque operand.
        val condition = CriteriaParser.parse("CS>300&(CA>100|Pk<2)", mapOf("strength" to 10, "agility" to 14))
        val stats = compute(BuildDefinition().withAllocation(STRENGTH, 250))
        // None of the three parts holds: 250 strength is not above 300, agility 0 is not above
        // 100, and 2 links are not fewer than 2. All three are listed in the order they appear in
        // the condition.
        assertEquals(
            listOf(
                ConditionOperand.OnCharacteristic(10, ConditionComparison.GREATER_THAN, 300),
                ConditionOperand.OnCharacteristic(14, ConditionComparison.GREATER_THAN, 100),
                ConditionOperand.Opaque("Pk", ConditionComparison.LESS_THAN, "2"),
            ),
            ConditionCheck.unmet(condition, stats.values, setPieces = mapOf(7 to 3)), // 3 pieces of a set give 2 links
        )
        // With 301 strength the first part holds, and with no set pieces Pk is 0 links, which is
        // below 2, so the alternative holds even though agility is not met.
        assertTrue(ConditionCheck.isSatisfied(condition, stats.values + (10 to 301), setPieces = emptyMap()))
        // A condition that ends in a dangling & fails to parse and gives null.
        assertNull(CriteriaParser.parse("CS>1&", emptyMap()))

        // A ring outside any set may be worn twice; a set ring only once.
        fun twice(ring: EquipmentItem) = BuildDefinition().equipping(ring, 0).equipping(ring, 1).loadout
        assertTrue(EquipmentRules.violationsByPosition(twice(item(8, EquipmentSlot.RING))).isEmpty())
        val violations = EquipmentRules.violationsByPosition(twice(item(9, EquipmentSlot.RING, setId = 7)))
        // Both positions wearing the ring from set 7 are flagged, one entry each.
        assertEquals(2, violations.size)
        // The violation records 2 copies worn against a maximum of 1.
        assertEquals(2 to 1, (violations.values.first().single() as EquipmentRuleViolation.TooManyCopies).let { it.wornCount to it.maximum })
    }
}
