/*
 * Builds are watched as a whole list but changed one at a time by save or delete.
 */
package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import kotlinx.coroutines.flow.Flow

/** Persists planner build presets between sessions. */
interface SavedBuildRepository {

    fun observeAll(): Flow<List<SavedBuild>>

    suspend fun save(build: SavedBuild): Outcome<Unit>

    /**
     * Deletes by string id rather than by SavedBuild value.
     */
    suspend fun delete(id: String): Outcome<Unit>
}
