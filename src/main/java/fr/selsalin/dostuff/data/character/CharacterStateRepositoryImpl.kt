package fr.selsalin.dostuff.data.character

import fr.selsalin.dostuff.data.character.dto.CharacterStateDto
import fr.selsalin.dostuff.data.character.mapper.CharacterStateMapper
import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.character.CharacterObservation
import fr.selsalin.dostuff.domain.model.character.CharacterState
import fr.selsalin.dostuff.domain.repository.CharacterStateRepository

import java.nio.file.Path

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Filesystem-backed [CharacterStateRepository] persisted to
 * `character-state.json` in the config directory.
 *
 * The state is loaded once and exposed through the [state] flow. Each
 * observation is written to the file before the cached state is updated,
 * so a failed write leaves the cached state unchanged. When nothing is
 * stored, the character starts from the empty state.
 */
internal class CharacterStateRepositoryImpl(
    private val directories: AppDirectories,
    private val store: JsonFileStore,
    private val clock: Clock,
    private val dispatchers: DispatcherProvider,
) : CharacterStateRepository {
    private val file: Path by lazy { directories.configDirectory.resolve(FILE_NAME) }

    private val mutex = Mutex()
    private val state = MutableStateFlow(CharacterState())
    /**
     * Read and written only while holding mutex, so the file is loaded at most once even with
     * concurrent callers.
     */
    private var loaded = false

    @Suppress("il.kotlin.UseInternalVisibility")
    override fun observe(): Flow<CharacterState> =
        flow {
            // Loading before emitAll keeps collectors from first seeing the empty default instead
            // of the stored state. A read failure here reaches the collector as an exception, not
            // an Outcome.
            withContext(dispatchers.io) { mutex.withLock { ensureLoaded() } }
            emitAll(state)
        }

    @Suppress("il.kotlin.UseInternalVisibility")
    override suspend fun apply(observation: CharacterObservation): Outcome<Unit> =
        withContext(dispatchers.io) {
            mutex.withLock {
                outcomeCatching(file.toString()) {
                    // Without this, an apply before any observe would build on the empty default
                    // and overwrite the stored file.
                    ensureLoaded()
                    val next = state.value.applying(observation, clock.nowEpochMilli())
                    store.write(file, CharacterStateDto.serializer(), CharacterStateMapper.toDto(next))
                    state.value = next
                }
            }
        }

    private fun ensureLoaded() {
        // If the read throws, loaded stays false, so the next call retries the load.
        if (loaded) return
        // When nothing is stored, the character starts from the empty state.
        state.value = store.read(file, CharacterStateDto.serializer())
            ?.let { CharacterStateMapper.toDomain(it) } ?: CharacterState()
        loaded = true
    }

    private companion object {
        const val FILE_NAME = "character-state.json"
    }
}
