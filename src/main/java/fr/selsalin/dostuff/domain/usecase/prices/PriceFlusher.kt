package fr.selsalin.dostuff.domain.usecase.prices

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Periodically flushes the session while the scope is active. */
internal suspend fun CoroutineScope.runPriceFlusher(
    flushIntervalMillis: Long,
    session: RunPriceContributionUseCase.Session,
) {
    while (isActive) {
        // Waits before the first flush, so nothing flushes at start; cancelling during the wait
        // skips that flush.
        delay(flushIntervalMillis)
        session.flushAll()
    }
}
