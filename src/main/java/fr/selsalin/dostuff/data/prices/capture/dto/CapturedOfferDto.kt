package fr.selsalin.dostuff.data.prices.capture.dto

import kotlinx.serialization.Serializable

/**
 * Offre capturée : prix unitaire et stats associées.
 */
@Serializable
data class CapturedOfferDto(
    val unitPrice: Long,
    val stats: Map<Int, Int> = emptyMap(),
)
