package fr.selsalin.dostuff.data.prices.capture.dto

import kotlinx.serialization.Serializable

/**
 * Only server, kind, id and at are required when decoding; the others default to null.
 */
@Serializable
data class CapturedPriceDto(
    val server: Int,
    val kind: String,
    val id: Int,
    val price: Long? = null,

    val lots: List<Long>? = null,
    /**
     * Offres capturées, chacune avec son prix unitaire et ses stats.
     */
    val offers: List<CapturedOfferDto>? = null,
    val at: Long,
) {
    companion object {
        const val KIND_AVERAGE = "average"
        const val KIND_LISTING = "listing"
    }
}
