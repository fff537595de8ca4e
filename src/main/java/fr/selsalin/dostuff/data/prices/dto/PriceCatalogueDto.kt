/*
 * Serializable price catalogue for one game server and version; omitted fields decode to their
 * defaults: no timestamp, empty lists and reset set to true.
 */
package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

@Serializable
data class PriceCatalogueDto(
    val server: GameServerDto,
    val version: String,
    val updatedAt: String? = null,
    val items: List<ItemPriceDto> = emptyList(),
    val reset: Boolean = true,
    val deleted: List<Int> = emptyList(),
)
