package fr.selsalin.dostuff.domain.model

import fr.selsalin.dostuff.domain.model.damage.AttackZone

/**
 * A weapon's combat profile: costs, ranges, critical stats and damage lines.
 */
data class WeaponProfile(
    val actionPointCost: Int,
    val minimumRange: Int,
    val maximumRange: Int,
    val criticalHitProbability: Int,
    val criticalHitBonus: Int,
    val isTwoHanded: Boolean,
    val damageLines: List<ItemEffect>,
    /** Maximum number of casts per turn; 0 by default. */
    val maximumCastsPerTurn: Int = 0,
    /** false lets the cast ignore obstacles. */
    val needsLineOfSight: Boolean = true,
    /** Whether the cast must be made in a straight line. */
    val castInLine: Boolean = false,
    /** Whether the cast must be made in a diagonal line. */
    val castInDiagonal: Boolean = false,
    /** The cells the hit covers around the primary target. */
    val zone: AttackZone = AttackZone.singleCell,
)
