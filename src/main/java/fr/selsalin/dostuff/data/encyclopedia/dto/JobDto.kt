package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Job DTO from the encyclopedia data. [iconId] is the job's icon id.
 */
@Serializable
data class JobDto(
    val id: Int = 0,
    val iconId: Int = 0,
    val name: LocalizedTextDto = LocalizedTextDto(),
)
