package fr.selsalin.dostuff.data.prices.capture.dto

import kotlinx.serialization.Serializable

/**
 * Capture diagnostic snapshot reported by the capture service's `/status`.
 *
 * [kind] is one of [KIND_OFF]/[KIND_DRIVER_MISSING]/[KIND_LISTENING]/[KIND_FAILED].
 *
 * Every field except [kind] and [updatedAt] is nullable and defaults to null, so one
 * decoder covers every variant. [updatedAt] is required on every variant.
 */
@Serializable
data class CaptureStatusDto(
    val kind: String,
    val server: Int? = null,
    val startedAt: Long? = null,
    val lastObservationAt: Long? = null,
    val sentAverages: Int? = null,
    val sentListings: Int? = null,
    val dropped: Int? = null,
    /** Platform reported by the service; null when it doesn't report one. */
    val platform: String? = null,
    /** Failure capability reported by the service; null when absent. */
    val failureCapability: String? = null,
    val updatedAt: Long
) {
    /**
     * kind is a plain String, so a value outside these four constants still decodes without error
     * and reaches callers unchanged.
     */
    companion object {
        /**
         * These are the exact wire values for kind, compared case-sensitively, so spelling must
         * match the service.
         */
        const val KIND_OFF = "off"
        const val KIND_DRIVER_MISSING = "driverMissing"

        const val KIND_LISTENING = "listening"
        const val KIND_FAILED = "failed"
    }
}
