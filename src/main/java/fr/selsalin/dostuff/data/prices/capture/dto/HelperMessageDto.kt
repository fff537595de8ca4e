package fr.selsalin.dostuff.data.prices.capture.dto

import kotlinx.serialization.Serializable

/**
 * One JSON message emitted by the helper.
 *
 * [type] is the only required field; every other field is optional and
 * defaults to `null` when absent from the payload.
 *
 * @property type      message discriminator
 */
@Serializable
data class HelperMessageDto(
    val type: String,
    val token: String? = null,
    val capturedAt: Long? = null,
    val averages: Map<Int, Long>? = null,
    val id: Int? = null,
    val lots: List<Long>? = null,
    val offers: List<CapturedOfferDto>? = null,
    val message: String? = null,
    val interfaces: Int? = null,
    val server: Int? = null,
    val jobs: List<CapturedJobDto>? = null,
    val podsCurrent: Int? = null,
    val podsMax: Int? = null,
)
