package fr.selsalin.dostuff.domain.usecase.pets

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.build.PetProgressions
import fr.selsalin.dostuff.domain.repository.PetProgressionRepository

/**
 * Loads the pet progression table.
 *
 * Returned as an [Outcome] rather than a bare value so the caller can see a failure.
 */
class LoadPetProgressionsUseCase(private val repository: PetProgressionRepository) {

    /**
     * Each call goes back to the repository; nothing is cached, and failures surface through the
     * Outcome.
     */
    suspend operator fun invoke(): Outcome<PetProgressions> = repository.progressions()
}
