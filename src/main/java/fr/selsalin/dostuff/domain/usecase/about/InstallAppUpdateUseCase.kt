package fr.selsalin.dostuff.domain.usecase.about

import fr.selsalin.dostuff.domain.repository.AppUpdateRepository

/** Asks the repository to install the app update. */
class InstallAppUpdateUseCase(private val repository: AppUpdateRepository) {
    /**
     * The return type is inferred from repository.install(); nothing is checked before the call.
     */
    suspend operator fun invoke() = repository.install()
}
