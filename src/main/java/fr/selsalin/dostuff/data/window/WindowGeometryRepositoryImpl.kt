package fr.selsalin.dostuff.data.window

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.data.window.dto.WindowGeometryDto
import fr.selsalin.dostuff.data.window.mapper.WindowGeometryMapper
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.WindowGeometry
import fr.selsalin.dostuff.domain.repository.WindowGeometryRepository
import kotlinx.coroutines.withContext
import java.nio.file.Path

/**
 * [WindowGeometryRepository] backed by a single JSON file in the data directory.
 *
 * [load] resolves to `null` when the store yields no content. Every operation is off-loaded to
 * [DispatcherProvider.io] and wraps its outcome with [outcomeCatching].
 */
class WindowGeometryRepositoryImpl(
    private val directories: AppDirectories,
    private val store: JsonFileStore,
    private val dispatchers: DispatcherProvider,
) : WindowGeometryRepository {

    /**
     * Kotlin's lazy does not cache a thrown exception, so a failed resolution is retried on the
     * next access.
     */
    private val file: Path by lazy { directories.dataDirectory.resolve(FILE_NAME) }

    override suspend fun load(): Outcome<WindowGeometry?> = withContext(dispatchers.io) {
        // The path is resolved before the block so a failure still passes null here; the block's
        // own access of file then throws again inside outcomeCatching.
        outcomeCatching(filePathOrNull()) {
            // No content stays null and skips the mapper.
            store.read(file, WindowGeometryDto.serializer())?.let(WindowGeometryMapper::toDomain)
        }
    }

    override suspend fun save(geometry: WindowGeometry): Outcome<Unit> = withContext(dispatchers.io) {
        outcomeCatching(filePathOrNull()) {
            store.write(file, WindowGeometryDto.serializer(), WindowGeometryMapper.toDto(geometry))
        }
    }

    // Resolving the lazy path may throw; this yields null instead. Never throws.
    private fun filePathOrNull(): String? = try {
        file.toString()
    } catch (expected: Throwable) {
        null
    }

    private companion object {
        const val FILE_NAME = "window-geometry.json"
    }
}
