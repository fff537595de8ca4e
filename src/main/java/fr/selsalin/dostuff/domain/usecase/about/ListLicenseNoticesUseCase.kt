package fr.selsalin.dostuff.domain.usecase.about

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.LicenseNotice
import fr.selsalin.dostuff.domain.repository.LicenseNoticeRepository

/**
 * Returns every license notice, sorted case-insensitively by name. Failures are passed
 * through unchanged.
 */
class ListLicenseNoticesUseCase(private val repository: LicenseNoticeRepository) {
    /**
     * Lowercase keys make "alpha" sort before "Beta". sortedBy is stable, so names equal ignoring
     * case keep repository order.
     */
    suspend operator fun invoke(): Outcome<List<LicenseNotice>> =
        when (val outcome = repository.list()) {
            is Outcome.Success ->
                Outcome.Success(outcome.value.sortedBy { it.name.lowercase() })
            is Outcome.Failure -> outcome
        }
}
