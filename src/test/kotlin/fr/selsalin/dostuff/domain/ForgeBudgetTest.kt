package fr.selsalin.dostuff.domain

import fr.selsalin.dostuff.domain.model.build.ItemForge
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

/** One item's forge shares a budget of 10100 over its lines, priced by ForgeWeights. */
class ForgeBudgetTest {
    private val naturals = mapOf(10 to 40) // the item rolls 40 strength at best

    @Test
    fun `a forge prices each roll's climb and each exotic's whole value`() {
        val forge = ItemForge(rolls = mapOf(10 to 60, 11 to 10), exotics = mapOf(1 to 1))
        // strength +20 at 100, vitality from 0 to 10 at 20, one action point at 10000
        assertEquals(2000 + 200 + 10000, forge.weight(naturals))
        // Lowering a roll under its natural value costs nothing.
        assertEquals(0, ItemForge(rolls = mapOf(10 to 5)).weight(naturals))
        // One line without a price leaves the whole forge unpriced.
        assertNull(ItemForge(rolls = mapOf(10 to 60, 9999 to 1)).weight(naturals))
    }

    @Test
    fun `the ceiling of a line is what the budget left by the other lines buys`() {
        assertEquals(141, ItemForge.none.highestAffordable(10, naturals)) // 40 + 10100 / 100
        val withActionPoint = ItemForge.none.withExotic(1, 3, naturals)
        assertEquals(mapOf(1 to 1), withActionPoint.exotics) // 10100 buys a single action point
        assertEquals(41, withActionPoint.highestAffordable(10, naturals))
        assertEquals(41, withActionPoint.withRoll(10, 500, naturals).rolls[10])
        assertEquals(0, withActionPoint.withRoll(10, -5, naturals).rolls[10])
        // A line's own spend never limits itself.
        assertEquals(141, ItemForge(rolls = mapOf(10 to 141)).highestAffordable(10, naturals))
        // With the budget spent, an exotic has no room and is dropped.
        val spent = ItemForge.none.withRoll(10, 141, naturals)
        assertFalse(1 in spent.withExotic(1, 1, naturals).exotics)
        // Other lines that cannot be priced leave no room: the natural value stays.
        assertEquals(40, ItemForge(rolls = mapOf(9999 to 1)).highestAffordable(10, naturals))
    }
}
