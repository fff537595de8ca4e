/*
 * Serializable characteristic record whose fields all have defaults, so decoding tolerates missing
 * keys; its name nests a localized text object.
 */
package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

@Serializable
data class CharacteristicDto(
    val id: Int = 0,
    val keyword: String = "",
    val asset: String = "",
    val categoryId: Int = 0,
    val order: Int = 0,
    val visible: Boolean = false,
    val name: LocalizedTextDto = LocalizedTextDto(),
)
