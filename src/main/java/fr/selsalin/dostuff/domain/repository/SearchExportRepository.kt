package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.optimize.SearchExport

/** Writes a search export and returns its location. */
interface SearchExportRepository {
    /**
     * A write failure comes back as a failed Outcome, not a location.
     */
    suspend fun export(export: SearchExport): Outcome<String>
}
