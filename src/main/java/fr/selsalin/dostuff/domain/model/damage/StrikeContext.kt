package fr.selsalin.dostuff.domain.model.damage

/**
 * Caster state and per-cast options shared across one simulation.
 *
 * @param isMelee The caster is at melee range.
 * @param distanceFromImpact Distance from the strike's impact cell (0 when on it).
 * @param portalBonusPercent Bonus damage percent from portals.
 * @param boosts Characteristic id → boosted value.
 * @param rollPolicy How a "min–max" range collapses into the computed amount.
 */
data class StrikeContext(
    val isMelee: Boolean = true,
    val distanceFromImpact: Int = 0,
    val portalBonusPercent: Int = 0,
    val boosts: Map<Int, Int> = emptyMap(),
    val rollPolicy: RollPolicy = RollPolicy.RANGE,
)
