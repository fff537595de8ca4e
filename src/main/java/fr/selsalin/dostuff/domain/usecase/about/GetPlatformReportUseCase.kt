/*
 * Fetches the platform report from its repository and returns the Outcome unchanged.
 */
package fr.selsalin.dostuff.domain.usecase.about

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.PlatformReport
import fr.selsalin.dostuff.domain.repository.PlatformReportRepository

class GetPlatformReportUseCase(
    private val repository: PlatformReportRepository,
) {
    /**
     * Each invocation calls get() anew.
     */
    suspend operator fun invoke(): Outcome<PlatformReport> = repository.get()
}
