/*
 * Serializable batch of price observations from one client; batchId may be absent, and missing
 * averages or listings decode as empty lists.
 */
package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

@Serializable
data class PriceObservationsDto(
    val client: String,
    val batchId: String? = null,
    val observedAt: String,
    val averages: List<ObservedAverageDto> = emptyList(),
    val listings: List<ObservedListingDto> = emptyList(),
)
