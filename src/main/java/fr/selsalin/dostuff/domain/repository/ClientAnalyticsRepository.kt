package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome

/** Periodically reports an anonymous, aggregate presence signal for opted-in clients. */
interface ClientAnalyticsRepository {
    /**
     * Sends one presence report per call. The Outcome says whether it succeeded.
     */
    suspend fun heartbeat(): Outcome<Unit>
}
