/*
 * Serializable record pairing an integer id with a Long price.
 */
package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

/**
 * When name or at are absent from the input, they decode as null.
 */
@Serializable
data class ObservedAverageDto(
    val id: Int,
    val price: Long,
    val name: String? = null,
    val at: String? = null,
)
