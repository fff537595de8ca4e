package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Serialized form of an item-effect line, with defaults so optional fields can be omitted.
 */
@Serializable
data class ItemEffectDto(
    val from: Int = 0,
    val to: Int = 0,
    val characteristic: Int = -1,
    val elementId: Int = -1,
    val effectId: Int = 0,
    val category: Int = 0,
)
