package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppInfo

/** Live application and operating-system information. */
interface AppInfoRepository {
    /**
     * Reads the current application and system details, wrapped in an Outcome.
     */
    suspend fun get(): Outcome<AppInfo>
}
