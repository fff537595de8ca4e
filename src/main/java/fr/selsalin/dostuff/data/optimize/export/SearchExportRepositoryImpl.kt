/*
 * Saves a search export to disk on the IO dispatcher and reports the written file's absolute path,
 * or a failure, as an Outcome.
 */
package fr.selsalin.dostuff.data.optimize.export

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.optimize.export.dto.SearchExportDto
import fr.selsalin.dostuff.data.optimize.export.mapper.SearchExportMapper
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.optimize.SearchExport
import fr.selsalin.dostuff.domain.repository.SearchExportRepository
import kotlinx.coroutines.withContext

/**
 * Writes each export as its own JSON file in the `exports` folder of the data directory, named
 * after its export time, and returns the file's path.
 */
class SearchExportRepositoryImpl(
    private val directories: AppDirectories,
    private val store: JsonFileStore,
    private val dispatchers: DispatcherProvider,
) : SearchExportRepository {

    override suspend fun export(export: SearchExport): Outcome<String> = withContext(dispatchers.io) {
        // One timestamp feeds both the file name and the DTO, so the name and the recorded export
        // time always agree.
        val exportedAt = System.currentTimeMillis()
        val file = directories.dataDirectory.resolve("exports").resolve("search-$exportedAt.json")
        // The JSON write and the path lookup run inside outcomeCatching, which is also given the
        // file's path.
        outcomeCatching(file.toString()) {
            store.write(file, SearchExportDto.serializer(), SearchExportMapper.toDto(export, exportedAt))
            // The result is the absolute path, even when the data directory is a relative one.
            file.toAbsolutePath().toString()
        }
    }
}
