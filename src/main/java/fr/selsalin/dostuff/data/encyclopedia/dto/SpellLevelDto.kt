/*
 * Holds the casting rules, costs and effect lists of one spell grade as a record that
 * kotlinx.serialization can decode and encode.
 */
package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes. Most defaults are zero,
 * false or empty, but grade falls back to 1 and castTestLos to true.
 */
@Serializable
data class SpellLevelDto(
    val id: Int = 0,
    val spellId: Int = 0,
    val grade: Int = 1,
    val minPlayerLevel: Int = 0,
    val apCost: Int = 0,
    val minRange: Int = 0,
    val range: Int = 0,
    val rangeCanBeBoosted: Boolean = false,
    val criticalHitProbability: Int = 0,
    val maxCastPerTurn: Int = 0,
    val maxCastPerTarget: Int = 0,
    val castInLine: Boolean = false,
    val castInDiagonal: Boolean = false,
    val castTestLos: Boolean = true,
    val needFreeTrapCell: Boolean = false,
    val effects: List<SpellEffectDto> = emptyList(),
    val criticalEffect: List<SpellEffectDto> = emptyList(),
    val statesCriterion: String? = null
)
