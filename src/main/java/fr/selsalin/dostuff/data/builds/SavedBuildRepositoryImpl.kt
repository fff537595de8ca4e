/*
 * Keeps the saved builds as a JSON file in the config directory and mirrors them in a state flow
 * that observers collect. The file is read lazily, on the first subscription or the first change,
 * and is read only once. Each save or delete runs through one serialized read-change-write step on
 * the IO dispatcher. That step rewrites the whole file before it publishes the new list.
 */
package fr.selsalin.dostuff.data.builds

import fr.selsalin.dostuff.data.builds.dto.SavedBuildsDto
import fr.selsalin.dostuff.data.builds.mapper.SavedBuildMapper
import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.repository.SavedBuildRepository
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SavedBuildRepositoryImpl(
    private val directories: AppDirectories,
    private val store: JsonFileStore,
    private val dispatchers: DispatcherProvider,
) : SavedBuildRepository {

    private val file: Path by lazy { directories.configDirectory.resolve(FILE_NAME) }
    private val state = MutableStateFlow<List<SavedBuild>>(emptyList())
    private val loadMutex = Mutex()
    private val writeMutex = Mutex()
    private val loaded = AtomicBoolean(false)

    /**
     * Subscribers get the cached list at once, and the file is loaded on first subscription if
     * nothing has loaded it yet.
     */
    override fun observeAll(): Flow<List<SavedBuild>> = state.onSubscription { ensureLoaded() }

    /**
     * Any build with the same id is dropped before appending, so saving an existing id replaces it
     * instead of duplicating it.
     */
    override suspend fun save(build: SavedBuild): Outcome<Unit> = mutate { current ->
        current.filterNot { it.id == build.id } + build
    }

    override suspend fun delete(id: String): Outcome<Unit> = mutate { current ->
        current.filterNot { it.id == id }
    }

    private suspend fun mutate(transform: (List<SavedBuild>) -> List<SavedBuild>): Outcome<Unit> =
        withContext(dispatchers.io) {
            // Holding the lock across read, transform and write stops two concurrent changes from
            // starting with the same list, where one would overwrite the other.
            writeMutex.withLock {
                outcomeCatching(file.toString()) {
                    ensureLoaded()
                    val updated = transform(state.value)
                        .sortedByDescending(SavedBuild::savedAtEpochMilli)
                    store.write(
                        file,
                        SavedBuildsDto.serializer(),
                        SavedBuildsDto(builds = updated.map(SavedBuildMapper::toDto)),
                    )
                    loaded.set(true)
                    // State is set only after store.write returns, so observers never see a list
                    // whose write did not complete.
                    state.value = updated
                }
            }
        }

    private suspend fun ensureLoaded() {
        if (loaded.get()) return
        loadMutex.withLock {
            // Checked again under the lock because another coroutine may have finished loading
            // while this one waited.
            if (loaded.get()) return
            val document = withContext(dispatchers.io) {
                store.read(file, SavedBuildsDto.serializer())
            }
            // A null document gives an empty list, and entries that the mapper turns into null are
            // dropped.
            state.value = document?.builds
                .orEmpty()
                .mapNotNull(SavedBuildMapper::toDomain)
                .sortedByDescending(SavedBuild::savedAtEpochMilli)
            loaded.set(true)
        }
    }

    private companion object {
        const val FILE_NAME = "builds.json"
    }
}
