package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

/** An average price and the time it applies to. */
@Serializable
data class AveragePriceDto(val price: Long, val at: String)
