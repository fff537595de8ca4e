/*
 * Stores serializable values as JSON files and reads them back, using the shared AppJson format by
 * default. A read treats a missing file, an I/O or permission failure, or malformed content as
 * absent: it logs a warning and returns null instead of throwing. A write encodes the value first,
 * creates the parent directories, writes a temporary sibling file and then moves it over the
 * target. A failed write deletes the temporary file and rethrows the error.
 */
package fr.selsalin.dostuff.data.storage

import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class JsonFileStore(private val json: Json = AppJson.format) {
    fun <T> read(file: Path, serializer: KSerializer<T>): T? {
        // Directories and missing paths return null without logging.
        if (!Files.isRegularFile(file)) {
            return null
        }

        return try {
            json.decodeFromString(deserializer = serializer, string = Files.readString(file))
        } catch (failure: IOException) {
            logger.warn(failure) { "Ignoring the unreadable document $file" }
            null
        } catch (failure: SecurityException) {
            logger.warn(failure) { "Ignoring the document $file the process is not allowed to read" }
            null
        } catch (failure: SerializationException) {
            logger.warn(failure) { "Ignoring the corrupt document $file" }
            null
        }
    }

    // Writes to a temporary sibling file first, then moves it over the target.
    fun <T> write(file: Path, serializer: KSerializer<T>, value: T) {
        // A bare name such as "a.json" has no parent, so it is rejected before anything is
        // written.
        val directory = file.parent ?: throw IOException("The document $file has no parent directory")

        // Encoding first means a serialization error throws before any directory or file is
        // created.
        val document = json.encodeToString(serializer = serializer, value = value)
        Files.createDirectories(directory)

        // Using the target name as prefix keeps the file in the same directory, so the move stays
        // on one file system.
        val temporary = Files.createTempFile(directory, file.fileName.toString(), ".tmp")
        try {
            Files.writeString(temporary, document)
            moveIntoPlace(temporary, file)
        } catch (failure: IOException) {
            deleteQuietly(temporary)
            throw failure
        }
    }

    private fun moveIntoPlace(source: Path, target: Path) {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (failure: IOException) {
            // When the file system rejects ATOMIC_MOVE, a plain replacing move is used instead.
            logger.debug(failure) { "Atomic move unavailable for $target, replacing the document instead" }
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun deleteQuietly(file: Path) {
        try {
            Files.deleteIfExists(file)
        } catch (failure: IOException) {
            logger.debug(failure) { "Could not delete the temporary file $file" }
        }
    }

    private companion object {
        private val logger = KotlinLogging.logger { }
    }
}
