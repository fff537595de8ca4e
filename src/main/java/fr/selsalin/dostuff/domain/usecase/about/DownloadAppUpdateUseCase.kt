package fr.selsalin.dostuff.domain.usecase.about

import fr.selsalin.dostuff.domain.repository.AppUpdateRepository

/** Starts downloading the offered app update. */
class DownloadAppUpdateUseCase(private val repository: AppUpdateRepository) {
    /**
     * The return type is inferred from repository.download(); the result is passed back unwrapped.
     */
    suspend operator fun invoke() = repository.download()
}
