/*
 * Serializable record of an item's French name, icon id, level and weight.
 */
package fr.selsalin.dostuff.data.jobxp.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class ItemXpDto(
    val nameFr: String = "",
    val iconId: Int = 0,
    val level: Int = 0,
    val weight: Int = 0,
)
