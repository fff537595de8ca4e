/*
 * Serializable price version record; only the version string is required.
 */
package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

/**
 * Missing updatedAt and itemCount fields decode as null and zero.
 */
@Serializable
internal data class PriceVersionDto(
    val version: String,
    val updatedAt: String? = null,
    val itemCount: Int = 0,
)
