package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Item category (and super-category) DTO from the encyclopedia data.
 *
 * [rawZone] is kept as an unparsed raw string.
 */
@Serializable
data class ItemTypeDto(
    val id: Int = 0,
    val superTypeId: Int = 0,
    val rawZone: String = "",
    val name: LocalizedTextDto = LocalizedTextDto(),
)
