/*
 * Holds one spell effect record decoded by kotlinx.serialization, with no logic of its own; every
 * property has a default, so a key absent from the input takes that default instead of failing.
 */
package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to zero, false, null or an empty string, except effectElement, which becomes
 * -1, and visibleInTooltip, which becomes true.
 */
@Serializable
data class SpellEffectDto(
    val effectId: Int = 0,
    val order: Int = 0,
    val effectElement: Int = -1,
    val diceNum: Int = 0,
    val diceSide: Int = 0,
    val value: Int = 0,
    val duration: Int = 0,
    val visibleInTooltip: Boolean = true,
    val zoneDescr: SpellZoneDto? = null,
    val targetMask: String? = null,
    val random: Double = 0.0,
    val group: Int = 0,
    val delay: Int = 0,
    val trigger: Boolean = false,
    val triggers: String = "",
    val effectTriggerDuration: Int = 0,
    val forClientOnly: Boolean = false,
)
