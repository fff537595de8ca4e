package fr.selsalin.dostuff.data.optimize.export.dto

import kotlinx.serialization.Serializable

/**
 * One damage line of the objective, as it appears in the input.
 *
 * Nature, element and scaling travel as strings, not enums. [effectId] defaults to zero
 * and [zone] to none when absent.
 */
@Serializable
data class DamageLineDto(
    val nature: String,
    val element: String,
    val scaling: String,
    val minimum: Int,
    val maximum: Int,
    val effectId: Int = 0,
    val zone: DamageZoneDto? = null,
)
