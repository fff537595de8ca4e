/*
 * Keeps the app preferences in a JSON file in the config directory and mirrors them in a state
 * flow, which starts at the default preferences. Observers trigger one lazy disk load, while save
 * and update write the file under PreferencesFileLock and then publish the new value. Both mark
 * the preferences as loaded, so a later subscription never reads the file again.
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
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * JSON-backed [PreferencesRepository]. [update] performs a read-modify-write under the preferences file lock;
 * [observe] loads from disk on subscription until the preferences have been loaded once.
 */
class PreferencesRepositoryImpl(
    private val directories: AppDirectories,
    private val store: JsonFileStore,
    private val dispatchers: DispatcherProvider,
) : PreferencesRepository {

    /**
     * Resolved on first use, so a failing config directory only surfaces inside the first call
     * that touches the file.
     */
    private val file: Path by lazy { directories.configDirectory.resolve(FILE_NAME) }

    private val state = MutableStateFlow(AppPreferences.default)
    private val loadMutex = Mutex()
    /**
     * Becomes true after the first disk load, save or update, and is never reset.
     */
    private val loaded = AtomicBoolean(false)

    override fun observe(): Flow<AppPreferences> = state.onSubscription { ensureLoaded() }

    override suspend fun save(preferences: AppPreferences): Outcome<Unit> = withContext(dispatchers.io) {
        outcomeCatching(filePathOrNull()) {
            PreferencesFileLock.withLock(file) {
                store.write(file, AppPreferencesDto.serializer(), AppPreferencesMapper.toDto(preferences))
                loaded.set(true)
                state.value = preferences
            }
        }
    }

    override suspend fun update(transform: (AppPreferences) -> AppPreferences): Outcome<AppPreferences> =
        withContext(dispatchers.io) {
            outcomeCatching(filePathOrNull()) {
                PreferencesFileLock.withLock(file) {
                    // The current value is read from disk rather than taken from state, and a
                    // missing file counts as the defaults.
                    val current = store.read(file, AppPreferencesDto.serializer())
                        ?.let(AppPreferencesMapper::toDomain)
                        ?: AppPreferences.default
                    val updated = transform(current)
                    store.write(file, AppPreferencesDto.serializer(), AppPreferencesMapper.toDto(updated))
                    loaded.set(true)
                    state.value = updated
                    updated
                }
            }
        }

    /**
     * The first check skips the mutex once loaded, and the second catches a load finished by
     * another subscriber while this one waited.
     */
    private suspend fun ensureLoaded() {
        if (loaded.get()) return
        loadMutex.withLock {
            if (!loaded.get()) {
                val dto = withContext(dispatchers.io) { store.read(file, AppPreferencesDto.serializer()) }
                // A save or update may finish during the read; compareAndSet then fails, so the
                // older disk value cannot overwrite the newer state.
                if (loaded.compareAndSet(false, true)) {
                    state.value = dto?.let(AppPreferencesMapper::toDomain) ?: AppPreferences.default
                }
            }
        }
    }

    /**
     * Passes null instead of throwing when resolving the lazy path fails.
     */
    private fun filePathOrNull(): String? = runCatching { file.toString() }.getOrNull()

    private companion object {
        const val FILE_NAME = "preferences.json"
    }
}
