package fr.selsalin.dostuff.domain.usecase.about

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppInfo
import fr.selsalin.dostuff.domain.repository.AppInfoRepository

/** Returns the application's info as a one-shot value. */
class GetAppInfoUseCase(private val repository: AppInfoRepository) {
    /**
     * Failures from the repository are returned as they are, with no retry or caching.
     */
    suspend operator fun invoke(): Outcome<AppInfo> = repository.get()
}
