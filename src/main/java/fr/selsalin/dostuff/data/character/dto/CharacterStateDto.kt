/*
 * Serializable character snapshot in which every field has a default, so decoding tolerates
 * missing keys.
 */
package fr.selsalin.dostuff.data.character.dto

import kotlinx.serialization.Serializable

@Serializable
data class CharacterStateDto(
    val jobs: List<CharacterJobDto> = emptyList(),
    val currentPods: Int? = null,
    val maxPods: Int? = null,
    val updatedAt: Long? = null,
)
