package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.model.prices.PriceStatus
import fr.selsalin.dostuff.domain.repository.PriceStatusRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Combines the sync state and capture state flows into a single [PriceStatus] stream. */
class ObservePriceStatusUseCase(private val repository: PriceStatusRepository) {
    /**
     * Nothing is emitted until both repository flows have produced a value; after that, a change
     * in either one re-emits.
     */
    operator fun invoke(): Flow<PriceStatus> = combine(
        repository.observeSync(),
        repository.observeCapture(),
    ) { sync, capture -> PriceStatus(sync, capture) }
}
