package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode without error.
 */
@Serializable
/**
 * Data transfer object for CraftResourceDto data.
 */
data class CraftResourceDto(
    val id: Int = 0,
    val iconId: Int = 0,
    val level: Int = 0,
    val name: LocalizedTextDto = LocalizedTextDto(),
)
