/*
 * Saves one build by passing it to the saved-build repository.
 */
package fr.selsalin.dostuff.domain.usecase.builds

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.repository.SavedBuildRepository

/**
 * Sauvegarde un build.
 */
class SaveBuildUseCase(private val repository: SavedBuildRepository) {
    /**
     * Waits for the repository's save call and returns its Outcome unchanged, with no checks of
     * its own.
     */
    suspend operator fun invoke(build: SavedBuild): Outcome<Unit> = repository.save(build)
}
