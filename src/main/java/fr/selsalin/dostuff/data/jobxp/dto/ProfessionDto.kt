/*
 * Serializable record describing a profession, with flags for crafting and gathering.
 */
package fr.selsalin.dostuff.data.jobxp.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class ProfessionDto(
    val id: Int = 0,
    val nameFr: String = "",
    val iconId: Int = 0,
    val crafts: Boolean = false,
    val gathers: Boolean = false,
)
