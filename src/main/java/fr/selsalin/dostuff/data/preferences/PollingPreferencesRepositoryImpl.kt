/*
 * Keeps app preferences in a JSON file in the config directory, converting between the domain
 * model and its DTO through the mapper. observe polls that file and emits a value only when it
 * differs from the last one. save and update run on the IO dispatcher, write under
 * PreferencesFileLock, and wrap failures in an Outcome via outcomeCatching.
 */
package fr.selsalin.dostuff.data.preferences

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.preferences.dto.AppPreferencesDto
import fr.selsalin.dostuff.data.preferences.mapper.AppPreferencesMapper
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

class PollingPreferencesRepositoryImpl(
    private val directories: AppDirectories,
    private val store: JsonFileStore,
    private val dispatchers: DispatcherProvider,
    private val pollMillis: Long = POLL_MILLIS,
) : PreferencesRepository {

    /**
     * Lazy, so the config directory is resolved on first use, not when the repository is built.
     */
    private val file: Path by lazy { directories.configDirectory.resolve(FILE_NAME) }

    override fun observe(): Flow<AppPreferences> =
        flow {
            // Runs until the collector cancels, with delay as the suspension point. With the
            // default 5000 ms, an unchanged file is emitted once and then filtered out by
            // distinctUntilChanged.
            while (true) {
                emit(read())
                delay(pollMillis)
            }
        }.distinctUntilChanged()

    override suspend fun save(preferences: AppPreferences): Outcome<Unit> =
        withContext(dispatchers.io) {
            outcomeCatching(file.toString()) {
                PreferencesFileLock.withLock(file) {
                    store.write(file, AppPreferencesDto.serializer(), AppPreferencesMapper.toDto(preferences))
                }
            }
        }

    /** Read-transform-write under the preferences file lock. */
    override suspend fun update(transform: (AppPreferences) -> AppPreferences):
        Outcome<AppPreferences> =
        withContext(dispatchers.io) {
            outcomeCatching(file.toString()) {
                PreferencesFileLock.withLock(file) {
                    // Reading inside the same lock as the write means a concurrent save, which
                    // takes that lock too, cannot land between this read and write and be
                    // overwritten.
                    val updated = transform(read())
                    store.write(file, AppPreferencesDto.serializer(), AppPreferencesMapper.toDto(updated))
                    updated
                }
            }
        }

    private suspend fun read(): AppPreferences =
        withContext(dispatchers.io) {
            val dto = store.read(file, AppPreferencesDto.serializer())
            // A null from the store yields AppPreferences.default.
            dto?.let(AppPreferencesMapper::toDomain) ?: AppPreferences.default
        }

    private companion object {
        const val FILE_NAME = "preferences.json"
        const val POLL_MILLIS = 5_000L
    }
}
