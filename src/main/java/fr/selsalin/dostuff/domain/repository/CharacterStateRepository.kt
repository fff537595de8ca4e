package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.character.CharacterObservation
import fr.selsalin.dostuff.domain.model.character.CharacterState
import kotlinx.coroutines.flow.Flow

/** Persists the latest observation of every characteristic and feeds it outward live. */
interface CharacterStateRepository {

    /** Live map of characteristic id → last observed base value. */
    fun observe(): Flow<CharacterState>

    /**
     * Records one observation so that collectors of observe() receive the updated map.
     */
    suspend fun apply(observation: CharacterObservation): Outcome<Unit>
}
