/*
 * Serializable data nested as ItemPriceDto's optional listing, holding a list of Long lots and an
 * at string.
 */
package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so kotlinx decoding fails when either is absent.
 */
@Serializable
data class ListingPriceDto(
    val lots: List<Long>,
    val at: String,
)
