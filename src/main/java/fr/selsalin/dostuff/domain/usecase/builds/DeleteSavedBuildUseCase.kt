/*
 * Deletes the saved build with the given id by delegating to the repository and returning its
 * Outcome unchanged.
 */
package fr.selsalin.dostuff.domain.usecase.builds

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.repository.SavedBuildRepository

/** Supprime un build enregistré. */
class DeleteSavedBuildUseCase(private val repository: SavedBuildRepository) {
    suspend operator fun invoke(id: String): Outcome<Unit> = repository.delete(id)
}
