package fr.selsalin.dostuff.data.prices.capture.mapper

import fr.selsalin.dostuff.data.prices.capture.dto.CaptureStatusDto
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.prices.CapturePlatform
import fr.selsalin.dostuff.domain.model.prices.CaptureState
import fr.selsalin.dostuff.domain.model.prices.GameServer

/**
 * Dto ↔ domaine de l'état de capture ([CaptureState] <-> [CaptureStatusDto]) : le domaine (valeurs
 * typées) devient un `kind` texte plus des champs optionnels, l'inverse agissant à la relecture.
 */
object CaptureStatusMapper {

    /**
     * The write time comes from the caller rather than from the state, so every case, including
     * `Off`, carries `updatedAt`.
     */
    fun toDto(state: CaptureState, updatedAtEpochMilli: Long): CaptureStatusDto = when (state) {
        CaptureState.Off -> CaptureStatusDto(kind = "off", updatedAt = updatedAtEpochMilli)
        is CaptureState.DriverMissing ->
            CaptureStatusDto(kind = "driverMissing", platform = state.platform.name, updatedAt = updatedAtEpochMilli)
        is CaptureState.Listening -> {
            // Only an `Unsupported` failure is written, as its capability; any other error becomes
            // absent and reads back as no failure.
            val failed = state.lastFailure
            CaptureStatusDto(
                kind = "listening",
                server = state.server?.id,
                startedAt = state.startedAtEpochMilli,
                lastObservationAt = state.lastObservationAtEpochMilli,
                sentAverages = state.sentAverages,
                sentListings = state.sentListings,
                dropped = state.dropped,
                failureCapability = (failed as? DomainError.Unsupported)?.capability,
                updatedAt = updatedAtEpochMilli,
            )
        }
        is CaptureState.Failed -> {
            val error = state.error
            CaptureStatusDto(
                kind = "failed",
                failureCapability = (error as? DomainError.Unsupported)?.capability,
                updatedAt = updatedAtEpochMilli,
            )
        }
    }

    /**
     * Example: a `listening` record with no `startedAt`, `updatedAt` 5000 and no counters reads
     * back with a start of 5000 and all three counts at 0. A `failed` record without a capability
     * becomes a `Storage` error on path `capture`.
     */
    fun toDomain(dto: CaptureStatusDto): CaptureState? = when (dto.kind) {
        "off" -> CaptureState.Off
        "driverMissing" -> CaptureState.DriverMissing(platformOf(dto.platform))
        "listening" -> CaptureState.Listening(
            server = dto.server?.let { GameServer.byId(it) },
            startedAtEpochMilli = dto.startedAt ?: dto.updatedAt,
            lastObservationAtEpochMilli = dto.lastObservationAt,
            sentAverages = dto.sentAverages ?: 0,
            sentListings = dto.sentListings ?: 0,
            dropped = dto.dropped ?: 0,
            lastFailure = dto.failureCapability?.let { DomainError.Unsupported(it) },
        )
        "failed" -> CaptureState.Failed(
            error = dto.failureCapability?.let { DomainError.Unsupported(it) }
                ?: DomainError.Storage(path = "capture", cause = null),
            failedAtEpochMilli = dto.updatedAt,
        )
        else -> null
    }

    /**
     * The platform name must match an enum name exactly; a `null` or unknown name falls back to
     * `OTHER`.
     */
    private fun platformOf(name: String?): CapturePlatform =
        CapturePlatform.entries.firstOrNull { it.name == name } ?: CapturePlatform.OTHER
}
