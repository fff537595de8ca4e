/*
 * Holds one decoded appearance record, with numeric identifiers plus localized name, description
 * and slug.
 */
package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input that omits any field.
 */
@Serializable
data class AppearanceDto(
    val id: Int = 0,
    val typeId: Int = 0,
    val iconId: Int = 0,
    val level: Int = 0,
    val name: LocalizedTextDto = LocalizedTextDto(),
    val description: LocalizedTextDto = LocalizedTextDto(),
    val slug: LocalizedTextDto = LocalizedTextDto(),
)
