package fr.selsalin.dostuff.domain.model.prices

/**
 * Startup-service state: whether the service is supported and registered,
 * and the capture state, if any.
 */
data class StartupServiceStatus(
    val service: StartupService,
    val capture: CaptureState?,
)
