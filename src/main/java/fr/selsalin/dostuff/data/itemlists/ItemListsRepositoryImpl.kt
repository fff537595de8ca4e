/*
 * Stores the banned and followed lists in a JSON file and shares them through a state flow that
 * every collector of observe receives. Both observe and update run ensureLoaded while holding the
 * mutex on the IO dispatcher, so reading the file and writing it never overlap.
 */
package fr.selsalin.dostuff.data.itemlists

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.itemlists.dto.ItemListsDto
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ItemLists
import fr.selsalin.dostuff.domain.repository.ItemListsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Listes bannis / suivis, persistées en JSON dans le dossier de configuration.
 * Le fichier est chargé une seule fois, sous le verrou, au premier accès.
 * [update] applique une transformation sous le verrou, écrit le fichier puis publie le nouvel état.
 */
class ItemListsRepositoryImpl(
    private val directories: AppDirectories,
    private val store: JsonFileStore,
    private val dispatchers: DispatcherProvider,
) : ItemListsRepository {

    private val file by lazy { directories.configDirectory.resolve("item-lists.json") }
    private val mutex = Mutex()
    private val state = MutableStateFlow(ItemLists())
    /**
     * Read and set only inside mutex.withLock, by observe and by update.
     */
    private var loaded = false

    override fun observe(): Flow<ItemLists> = flow {
        // Loading before emitAll means the first value a collector receives is the file's
        // contents, not the empty initial state.
        withContext(dispatchers.io) { mutex.withLock { ensureLoaded() } }
        emitAll(state)
    }

    override suspend fun update(transform: (ItemLists) -> ItemLists): Outcome<ItemLists> =
        withContext(dispatchers.io) {
            mutex.withLock {
                // If loading, transform or write throws, the state is left unchanged, so it still
                // matches the last successful write.
                outcomeCatching(file.toString()) {
                    ensureLoaded()
                    val next = transform(state.value)
                    store.write(file, ItemListsDto.serializer(), ItemListsDto(next.banned, next.followed))
                    state.value = next
                    next
                }
            }
        }

    private fun ensureLoaded() {
        if (loaded) return
        val doc = store.read(file, ItemListsDto.serializer())
        // A null read, such as a missing file, gives empty lists.
        state.value = doc?.let { ItemLists(banned = it.banned, followed = it.followed) } ?: ItemLists()
        // Set only after a successful read, so a failed read is retried on the next call.
        loaded = true
    }
}
