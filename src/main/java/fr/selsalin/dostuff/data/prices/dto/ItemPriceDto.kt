package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

/**
 * Prix d'un item ; average et listing sont optionnels.
 */
@Serializable
data class ItemPriceDto(
    val id: Int,
    val name: String? = null,
    val average: AveragePriceDto? = null,
    val listing: ListingPriceDto? = null,
    val updatedAt: String,
)
