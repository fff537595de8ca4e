/*
 * Three suspending calls about local game-data freshness, each returning an Outcome.
 */
package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.GameDataStatus
import fr.selsalin.dostuff.domain.model.UpdateCheck

/** Tracks local game data freshness. */
interface GameDataRepository {
    suspend fun status(): Outcome<GameDataStatus>
    suspend fun checkForUpdate(): Outcome<UpdateCheck>
    /**
     * Takes no argument, so the implementation chooses which version it records.
     */
    suspend fun recordSynchronizedVersion(): Outcome<Unit>
}
