package fr.selsalin.dostuff.domain.usecase.about

import fr.selsalin.dostuff.domain.repository.AppUpdateRepository

/** Asks the repository to check for an app update. */
class CheckAppUpdateUseCase(private val repository: AppUpdateRepository) {
    /**
     * The return type is inferred from repository.check(), so it follows any change there.
     */
    suspend operator fun invoke() = repository.check()
}
