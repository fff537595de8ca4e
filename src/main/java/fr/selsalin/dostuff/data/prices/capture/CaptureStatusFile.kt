package fr.selsalin.dostuff.data.prices.capture

import fr.selsalin.dostuff.data.prices.capture.dto.CaptureStatusDto
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore

import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.IOException
import java.nio.file.Files

/** Reports status-file failures. */
private val logger = KotlinLogging.logger {}

/** The capture status snapshot, stored as JSON in the data directory. */
class CaptureStatusFile(
    directories: AppDirectories,
    private val store: JsonFileStore,
) {
    /** The snapshot file. */
    private val file = directories.dataDirectory.resolve("capture-status.json")

    /** Replaces whatever the file held with [status]. */
    fun write(status: CaptureStatusDto) {
        store.write(file, CaptureStatusDto.serializer(), status)
    }

    /** The stored snapshot, as the store reads it. */
    fun read(): CaptureStatusDto? = store.read(file, CaptureStatusDto.serializer())

    /** Deletes the snapshot; an already-absent file is not an error. */
    fun remove() {
        try {
            // An absent file is not an error here.
            Files.deleteIfExists(file)
        } catch (failure: IOException) {
            // Other delete failures are only logged, so callers are never told the snapshot may
            // still be on disk.
            logger.debug(failure) { "Could not remove $file" }
        }
    }
}
