/*
 * Lets callers observe every saved build through the flow that the saved-build repository exposes.
 */
package fr.selsalin.dostuff.domain.usecase.builds

import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.repository.SavedBuildRepository
import kotlinx.coroutines.flow.Flow

/**
 * Flux réactif de tous les builds sauvegardés.
 */
class ObserveSavedBuildsUseCase(private val repository: SavedBuildRepository) {
    /**
     * Returns the repository's flow as is, with no mapping or filtering.
     */
    operator fun invoke(): Flow<List<SavedBuild>> = repository.observeAll()
}
