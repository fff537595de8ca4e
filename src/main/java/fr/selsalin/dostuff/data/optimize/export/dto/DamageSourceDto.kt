/*
 * Serializable record of one damage source: cost, cast range, per-turn and per-target limits,
 * critical values, zone, damage lines, and optional bonuses and requirements. Only id, name, kind,
 * family, cost, both ranges and lines lack defaults, so input must supply them.
 */
package fr.selsalin.dostuff.data.optimize.export.dto

import kotlinx.serialization.Serializable

/**
 * The serializer leaves criticalLines null when it is absent, which stays distinct from an empty
 * list.
 */
@Serializable
data class DamageSourceDto(
    val id: Int,
    val name: String,
    val kind: String,
    val family: String,
    val cost: Int,
    val minimumRange: Int,
    val maximumRange: Int,
    val castsPerTurn: Int = 0,
    val castsPerTarget: Int = 0,
    val criticalRate: Int = 0,
    val criticalBonus: Int = 0,
    val zone: DamageZoneDto = DamageZoneDto(),
    val lines: List<DamageLineDto>,
    val criticalLines: List<DamageLineDto>? = null,
    val lineOfSight: Boolean = true,
    val castInLine: Boolean = false,
    val castInDiagonal: Boolean = false,
    val baseBonus: Int = 0,
    val flatBonus: Int = 0,
    val criticalRateBonus: Int = 0,
    val minimumLevel: Int = 1,
    val breed: Int? = null,
    val grade: Int? = null,
)
