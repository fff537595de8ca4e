package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.LicenseNotice

/** Third-party licence notices shipped with the application. */
interface LicenseNoticeRepository {
    /**
     * Returns every notice, wrapped in an Outcome.
     */
    suspend fun list(): Outcome<List<LicenseNotice>>
}
