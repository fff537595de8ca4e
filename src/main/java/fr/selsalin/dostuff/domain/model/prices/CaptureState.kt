package fr.selsalin.dostuff.domain.model.prices

import fr.selsalin.dostuff.domain.error.DomainError

/**
 * The observable state of price capture, as the UI sees it.
 *
 * [DriverMissing] keeps a host that cannot capture apart from a capture that ran and
 * found nothing.
 */
sealed interface CaptureState {
    /** Not capturing. */
    data object Off : CaptureState

    /** Capture is not possible on this platform. */
    data class DriverMissing(val platform: CapturePlatform) : CaptureState

    /** Actively listening. */
    data class Listening(
        val server: GameServer?,
        val startedAtEpochMilli: Long,
        /** When the most recent observation was made, if any. */
        val lastObservationAtEpochMilli: Long?,
        val sentAverages: Int,
        val sentListings: Int,
        val dropped: Int,
        val lastFailure: DomainError?,
    ) : CaptureState

    /** The capture ended on an error. */
    data class Failed(
        val error: DomainError,
        private val failedAtEpochMilli: Long,
    ) : CaptureState
}
