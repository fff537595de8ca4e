/*
 * Holds a characteristic id and its tier, serializable with kotlinx.serialization.
 */
package fr.selsalin.dostuff.data.builds.dto

import kotlinx.serialization.Serializable

@Serializable
data class TranscendenceDto(
    val characteristicId: Int,
    val tier: String,
)
