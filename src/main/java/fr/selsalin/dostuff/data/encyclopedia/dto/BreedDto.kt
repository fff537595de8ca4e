/*
 * Serializable breed record; a missing id or spell id list falls back to zero or empty.
 */
package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

@Serializable
data class BreedDto(
    val id: Int = 0,
    val breedSpellsId: List<Int> = emptyList(),
)
