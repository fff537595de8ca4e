/*
 * Returns a persistent client identifier kept as a text file in the app data directory, and
 * creates one when it is missing or not acceptable. Each call holds a process-wide Mutex and then
 * an exclusive lock on a separate lock file, so callers in this and other processes read or write
 * the identity one at a time. A stored value is reused only if it is a canonical version 4 UUID;
 * otherwise a new random UUID is written to a temporary file and moved over the identity file.
 */
package fr.selsalin.dostuff.data.analytics

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.repository.ClientIdentityRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID

class ClientIdentityRepositoryImpl(
    private val directories: AppDirectories,
    private val dispatchers: DispatcherProvider,
) : ClientIdentityRepository {
    override suspend fun get() = withContext(dispatchers.io) {
        // The mutex is needed alongside the file lock because a second lock on the same file from
        // this JVM throws OverlappingFileLockException instead of waiting.
        processMutex.withLock {
            val dataDirectory = directories.dataDirectory
            outcomeCatching(dataDirectory.toString()) {
                // The directory must exist before the lock file is opened, since CREATE does not
                // create missing parent directories.
                Files.createDirectories(dataDirectory)
                // File lock guards the identity file against other processes.
                FileChannel.open(
                    dataDirectory.resolve(LOCK_FILE_NAME),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                ).use { channel ->
                    channel.lock().use {
                        val identityPath = dataDirectory.resolve(IDENTITY_FILE_NAME)
                        val existing = if (Files.isRegularFile(identityPath)) {
                            // Trimming lets a stored value followed by a newline still match.
                            Files.readString(identityPath).trim()
                        } else {
                            null
                        }
                        // Only a canonical version 4 UUID is reused; anything else is replaced.
                        existing
                            ?.let { identity ->
                                runCatching {
                                    // fromString accepts non-canonical text such as uppercase hex,
                                    // which the toString comparison rejects, and malformed text
                                    // throws and becomes null through runCatching.
                                    UUID.fromString(identity)
                                        .takeIf { it.version() == 4 && it.toString() == identity }
                                }.getOrNull()
                            }
                            ?.toString()
                            ?: run {
                                val identity = UUID.randomUUID().toString()
                                // The temporary file sits in the same directory so the move stays
                                // within one file system.
                                val temporary = Files.createTempFile(
                                    dataDirectory,
                                    "client-id-",
                                    ".tmp",
                                )
                                try {
                                    Files.writeString(temporary, identity)
                                    try {
                                        Files.move(
                                            temporary,
                                            identityPath,
                                            StandardCopyOption.ATOMIC_MOVE,
                                            StandardCopyOption.REPLACE_EXISTING,
                                        )
                                    } catch (_: AtomicMoveNotSupportedException) {
                                        Files.move(
                                            temporary,
                                            identityPath,
                                            StandardCopyOption.REPLACE_EXISTING,
                                        )
                                    }
                                } finally {
                                    // After a successful move the temporary file no longer exists,
                                    // so this only removes it when writing or moving failed.
                                    Files.deleteIfExists(temporary)
                                }
                                identity
                            }
                    }
                }
            }
        }
    }

    /**
     * Because the mutex lives in the companion, every instance shares it, even instances that
     * point at different directories.
     */
    private companion object {
        const val IDENTITY_FILE_NAME = "client-id.txt"
        const val LOCK_FILE_NAME = "client-id.lock"

        // Serialises access within this process; the file lock covers other processes.
        val processMutex = Mutex()
    }
}
