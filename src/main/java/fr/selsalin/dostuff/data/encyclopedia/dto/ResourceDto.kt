package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * One encyclopedia resource entry. Resources are grouped by a numeric `typeId` and carry a
 * localized description.
 */
@Serializable
data class ResourceDto(
    val id: Int = 0,
    val typeId: Int = 0,
    val iconId: Int = 0,
    val level: Int = 0,
    val name: LocalizedTextDto = LocalizedTextDto(),
    val description: LocalizedTextDto = LocalizedTextDto(),
    val slug: LocalizedTextDto = LocalizedTextDto(),
)
