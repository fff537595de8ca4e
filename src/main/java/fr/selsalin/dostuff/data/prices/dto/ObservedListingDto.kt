package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

/**
 * Observed-listing snapshot for one item, keeping the raw lots.
 */
@Serializable
data class ObservedListingDto(
    val id: Int,
    val lots: List<Long>,
    val name: String? = null,
    val at: String? = null,
)
