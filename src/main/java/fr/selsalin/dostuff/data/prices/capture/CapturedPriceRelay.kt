package fr.selsalin.dostuff.data.prices.capture

import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.PriceObservation
import fr.selsalin.dostuff.domain.repository.PriceCatalogRepository
import kotlinx.coroutines.withContext

class CapturedPriceRelay(
    private val log: CapturedPriceLog,
    private val catalog: PriceCatalogRepository,
    private val clock: Clock,
    private val dispatchers: DispatcherProvider,
) {
    // A failed write must not cost the entry it failed on.
    private var pending: Map<GameServer, List<PriceObservation>> = emptyMap()

    /**
     * Applies newly captured observations to the catalog, server by server.
     *
     * On a failure it stops and returns it; the entries not yet applied stay pending and
     * are sent again by the next call.
     */
    suspend fun synchronize(): Outcome<Unit> = withContext(dispatchers.io) {
        // readNew marks lines as read, so it is only called once earlier entries are applied;
        // otherwise they would be lost.
        if (pending.isEmpty()) pending = log.readNew()

        for ((server, observations) in pending) {
            val outcome = catalog.apply(server, observations, clock.nowEpochMilli())
            if (outcome is Outcome.Failure) return@withContext outcome
            // Dropping each server only after success means a retry resends just the servers that
            // were not applied.
            pending = pending - server
        }
        Outcome.Success(Unit)
    }
}
