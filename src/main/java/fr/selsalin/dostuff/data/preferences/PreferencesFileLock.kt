package fr.selsalin.dostuff.data.preferences

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A whole-file advisory lock around the preferences document.
 *
 * A mutex only orders calls inside one process; an OS-level lock on a sibling file is also seen by other processes.
 * The sibling keeps the lock off the preferences file itself.
 */
internal object PreferencesFileLock {

    /**
     * Serialises callers inside this process before one of them reaches for the OS lock on the same file.
     */
    private val processMutex = Mutex()

    /**
     * Not reentrant: calling withLock again from inside block suspends forever on the held mutex.
     * One mutex serves every path, so unrelated files also wait on each other.
     */
    suspend fun <T> withLock(file: Path, block: suspend () -> T): T = processMutex.withLock {
        Files.createDirectories(file.parent)
        val lockFile = file.resolveSibling("preferences.lock")
        // An exclusive lock needs a writable channel; CREATE makes the lock file on first use.
        FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            .use { channel ->
                // Blocks until no other process holds the lock.
                channel.lock().use {
                    return@withLock block()
                }
            }
    }
}
