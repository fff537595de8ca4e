package fr.selsalin.dostuff.domain.usecase.optimize

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.optimize.SearchExport
import fr.selsalin.dostuff.domain.repository.SearchExportRepository

/**
 * Exports a search through the repository.
 *
 * The result is the repository's [Outcome] carrying a string value.
 */
class ExportSearchUseCase(private val repository: SearchExportRepository) {
    /**
     * Adds no checks of its own; any failure comes back in the repository's Outcome.
     */
    suspend operator fun invoke(export: SearchExport): Outcome<String> = repository.export(export)
}
