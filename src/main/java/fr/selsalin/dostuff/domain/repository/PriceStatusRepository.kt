/*
 * Pairs an observing Flow with a suspending setter for each of two states: price sync and capture.
 */
package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.prices.CaptureState
import fr.selsalin.dostuff.domain.model.prices.PriceSyncState
import kotlinx.coroutines.flow.Flow

/** Persists sync and capture state. */
interface PriceStatusRepository {

    fun observeSync(): Flow<PriceSyncState>

    fun observeCapture(): Flow<CaptureState>

    /**
     * Each setter takes a whole state value, not a partial change.
     */
    suspend fun setSync(state: PriceSyncState): Outcome<Unit>

    suspend fun setCapture(state: CaptureState): Outcome<Unit>
}
