/*
 * Holds a spell's zone settings as a serializable record; any field missing from decoded input
 * becomes zero.
 */
package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpellZoneDto(
    val shape: Int = 0,
    val param1: Int = 0,
    val param2: Int = 0,
    val damageDecreaseStepPercent: Int = 0,
    val maxDamageDecreaseApplyCount: Int = 0,
)
