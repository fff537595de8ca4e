/*
 * Serializable record pairing a job id with its level and experience.
 */
package fr.selsalin.dostuff.data.character.dto

import kotlinx.serialization.Serializable

@Serializable
data class CharacterJobDto(
    val jobId: Int,
    val level: Int,
    val experience: Long,
)
