/*
 * Serializable holder for id, breedId, spellIds and spells; absent fields decode to zero or empty
 * lists.
 */
package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpellVariantDto(
    val id: Int = 0,
    val breedId: Int = 0,
    val spellIds: List<Int> = emptyList(),
    val spells: List<SpellDto> = emptyList(),
)
