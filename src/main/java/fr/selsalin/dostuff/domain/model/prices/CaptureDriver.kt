package fr.selsalin.dostuff.domain.model.prices

/**
 * Whether this machine can capture price traffic. When capture cannot work on the
 * current platform, this surfaces as [Missing].
 */
sealed interface CaptureDriver {
    /** Capture can run. [name] describes how, for display. */
    data class Available(private val name: String) : CaptureDriver

    /** No capture path on this [platform]. */
    data class Missing(val platform: CapturePlatform) : CaptureDriver
}
