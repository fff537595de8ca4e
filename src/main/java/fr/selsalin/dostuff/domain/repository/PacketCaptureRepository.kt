package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.prices.CaptureDriver
import fr.selsalin.dostuff.domain.model.prices.CaptureEvent
import kotlinx.coroutines.flow.Flow

/** Captures price observations from live traffic through a capture driver. */
interface PacketCaptureRepository {

    /** Emits capture events for traffic on [port]. */
    fun events(port: Int): Flow<CaptureEvent>

    /** Reports the capture driver's current state. */
    suspend fun driver(): Outcome<CaptureDriver>
}
