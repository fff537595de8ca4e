/*
 * Serialized progression of one pet: level bounds and integer segment lists for each effect key.
 */
package fr.selsalin.dostuff.data.pets.dto

import kotlinx.serialization.Serializable

/**
 * When effects are missing, they decode to an empty map.
 */
@Serializable
data class PetProgressionDto(
    val levels: List<Int>,
    val effects: Map<String, List<List<Int>>> = emptyMap(),
)
