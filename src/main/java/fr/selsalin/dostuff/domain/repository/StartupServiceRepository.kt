package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.prices.CaptureState
import fr.selsalin.dostuff.domain.model.prices.StartupService
import kotlinx.coroutines.flow.Flow

/** Installs capture as a service started automatically with the operating system. */
interface StartupServiceRepository {

    /**
     * Current startup-service status, read once per call.
     */
    suspend fun status(): Outcome<StartupService>

    suspend fun install(): Outcome<Unit>

    suspend fun remove(): Outcome<Unit>

    /**
     * Live capture state, unlike status(), which is read once per call; null while no state is
     * known.
     */
    fun observeState(): Flow<CaptureState?>
}
