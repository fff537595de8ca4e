/*
 * Converts between characteristic values and the points spent on them, using ascending tiers that
 * each set a points-per-unit cost from their threshold on.
 */
package fr.selsalin.dostuff.domain.model.build

private val ELEMENTAL_TIERS: List<CostTier> = listOf(
    CostTier(0, 1),
    CostTier(100, 2),
    CostTier(200, 3),
    CostTier(300, 4),
)

enum class PrimaryCharacteristic(val characteristicId: Int, val tiers: List<CostTier>) {
    VITALITY(11, listOf(CostTier(0, 1))),
    WISDOM(12, listOf(CostTier(0, 3))),
    STRENGTH(10, ELEMENTAL_TIERS),
    INTELLIGENCE(15, ELEMENTAL_TIERS),
    CHANCE(13, ELEMENTAL_TIERS),
    AGILITY(14, ELEMENTAL_TIERS),
    ;

    fun pointsForNextUnit(currentValue: Int): Int =
        tiers.last { currentValue >= it.from }.pointsPerUnit

    // Charges each tier for the part of value lying in it; for an elemental value of 150, that is
    // 100×1 + 50×2 = 200.
    fun pointsToReach(value: Int): Int {
        if (value <= 0) return 0
        var points = 0
        for ((index, tier) in tiers.withIndex()) {
            if (value <= tier.from) break
            val ceiling = tiers.getOrNull(index + 1)?.from ?: value
            points += (minOf(value, ceiling) - tier.from) * tier.pointsPerUnit
        }
        return points
    }

    fun valueAffordableWith(points: Int): Int {
        if (points <= 0) return 0
        var value = 0
        var remaining = points
        for ((index, tier) in tiers.withIndex()) {
            val units = remaining / tier.pointsPerUnit
            val upper = tiers.getOrNull(index + 1)?.from ?: return value + units
            // Stops inside this tier when the points cannot fill it; 200 points buys 100 at 1,
            // then 50 at 2, giving 150.
            if (units < upper - value) return value + units
            remaining -= (upper - value) * tier.pointsPerUnit
            value = upper
        }
        return value
    }

    companion object {
        val byId: Map<Int, PrimaryCharacteristic> = entries.associateBy { it.characteristicId }
    }
}
