/*
 * Keeps the current price sync and capture states in memory, starting at Off, and lets callers
 * replace them and watch them as read-only flows; each collector gets the latest value first, then
 * later changes, and a value equal to the current one emits nothing.
 */
package fr.selsalin.dostuff.data.prices

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.prices.CaptureState
import fr.selsalin.dostuff.domain.model.prices.PriceSyncState
import fr.selsalin.dostuff.domain.repository.PriceStatusRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Statuts en mémoire (effets de bord d'exécution, pas des données). Au départ, on expose les états
 * idle ([PriceSyncState.Off], [CaptureState.Off]).
 */
class PriceStatusRepositoryImpl : PriceStatusRepository {

    private val sync = MutableStateFlow<PriceSyncState>(PriceSyncState.Off)
    private val capture = MutableStateFlow<CaptureState>(CaptureState.Off)

    /**
     * asStateFlow hides the mutable type, so only the setters below can change the state.
     */
    override fun observeSync(): Flow<PriceSyncState> = sync.asStateFlow()

    override fun observeCapture(): Flow<CaptureState> = capture.asStateFlow()

    /**
     * Assigning the value does not suspend, so this always returns Success.
     */
    override suspend fun setSync(state: PriceSyncState): Outcome<Unit> {
        sync.value = state
        return Outcome.Success(Unit)
    }

    override suspend fun setCapture(state: CaptureState): Outcome<Unit> {
        capture.value = state
        return Outcome.Success(Unit)
    }
}
