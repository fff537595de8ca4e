/*
 * Declares a single suspending read of a PlatformReport, returned inside an Outcome.
 */
package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.PlatformReport

/** Reports on the current platform. */
interface PlatformReportRepository {
    suspend fun get(): Outcome<PlatformReport>
}
