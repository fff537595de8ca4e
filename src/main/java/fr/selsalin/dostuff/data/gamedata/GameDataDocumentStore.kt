/*
 * Keeps one JSON game-data document in the app's data directory that records the last synchronized
 * version and the last checked version with its time. read and both record methods hold one mutex,
 * and each record method reads, copies and writes under it so concurrent updates cannot drop each
 * other's fields.
 */
package fr.selsalin.dostuff.data.gamedata

import fr.selsalin.dostuff.data.gamedata.dto.GameDataDocumentDto
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GameDataDocumentStore(
    private val directories: AppDirectories,
    private val store: JsonFileStore,
) {
    /**
     * Mutex is not reentrant, so code holding it calls readUnlocked; calling read there would
     * suspend forever.
     */
    private val lock = Mutex()

    val file: Path by lazy { directories.dataDirectory.resolve("game-data.json") }

    suspend fun read(): GameDataDocumentDto = lock.withLock { readUnlocked() }

    /**
     * A sync also counts as a check, so both version fields get the same value.
     */
    suspend fun recordSynchronized(version: String, checkedAtEpochMilli: Long) {
        lock.withLock {
            val current = readUnlocked()
            write(
                current.copy(
                    synchronizedVersion = version,
                    lastCheckVersion = version,
                    lastCheckAtEpochMilli = checkedAtEpochMilli,
                ),
            )
        }
    }

    /**
     * Leaves synchronizedVersion as stored.
     */
    suspend fun recordCheck(version: String, checkedAtEpochMilli: Long) {
        lock.withLock {
            val current = readUnlocked()
            write(current.copy(lastCheckVersion = version, lastCheckAtEpochMilli = checkedAtEpochMilli))
        }
    }

    // Falls back to an all-defaults document when nothing has been stored yet.
    private fun readUnlocked(): GameDataDocumentDto =
        store.read(file, GameDataDocumentDto.serializer()) ?: GameDataDocumentDto()

    private fun write(document: GameDataDocumentDto) {
        store.write(file, GameDataDocumentDto.serializer(), document)
    }
}
