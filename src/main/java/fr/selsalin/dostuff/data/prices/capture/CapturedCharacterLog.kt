package fr.selsalin.dostuff.data.prices.capture

import fr.selsalin.dostuff.data.prices.capture.dto.CapturedCharacterDto
import fr.selsalin.dostuff.data.prices.capture.mapper.CapturedCharacterMapper
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.domain.model.character.CharacterObservation

import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

import kotlinx.serialization.json.Json

/** Reports log failures without halting the relay. */
private val logger = KotlinLogging.logger {}

/**
 * The rolling NDJSON log of captured character observations. Appended to one line per observation,
 * trimmed as it grows; readers tail it with [readNew].
 */
class CapturedCharacterLog(
    directories: AppDirectories,
    private val json: Json = COMPACT,
    private val maximumLines: Int = 5_000,
) {
    /** The log file. */
    private val file = directories.dataDirectory.resolve("captured-character.ndjson")

    /** Guards [writtenLines] and the trim rewrite; reads are lock-free. */
    private val lock = Any()

    /** Lines appended since the last trim, to know when to cut — an estimate, trim corrects it. */
    private var writtenLines = 0

    /** The lines backing the last [readNew], so the next tail can tell new lines from a rewritten prefix. */
    private var previousLines = emptyList<String>()

    /** Empties the log, creating it when missing. */
    fun truncate() = synchronized(lock) {
        try {
            Files.createDirectories(file.parent)
            // previousLines is not reset here; readNew resets it when it finds the file empty, so
            // the next lines count as new.
            Files.write(file, ByteArray(0), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
            writtenLines = 0
        } catch (failure: IOException) {
            logger.warn(failure) { "Could not truncate $file" }
        }
    }

    /** Appends [observation] as one NDJSON line, trimming the file when it grows past [maximumLines]. */
    fun append(observation: CharacterObservation) {
        // Encoding runs outside the lock so the critical section covers only file I/O.
        val line = json.encodeToString(CapturedCharacterDto.serializer(), CapturedCharacterMapper.toDto(observation))
        val bytes = (line + "\n").toByteArray()

        synchronized(lock) {
            try {
                Files.createDirectories(file.parent)
                Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)

                // After a trim the count restarts at the retained size, so once the file is full
                // each further append trims it again.
                writtenLines++

                if (writtenLines > maximumLines) trim()
            } catch (failure: IOException) {
                logger.warn(failure) { "Could not append to $file" }
            }
        }
    }

    /**
     * Reads the complete lines not yet seen by a previous call. A trailing un-terminated line is a writer
     * mid-flight and is left for the next call; a corrupt line is skipped.
     */
    fun readNew(): List<CharacterObservation> {
        val bytes = try {
            // A missing file yields nothing and leaves previousLines as it was.
            if (!Files.isRegularFile(file)) return emptyList()

            Files.readAllBytes(file)
        } catch (failure: IOException) {
            logger.debug(failure) { "Could not read $file" }
            return emptyList()
        }

        val content = bytes.decodeToString()
        val end = content.lastIndexOf('\n')

        if (end < 0) {
            // Only a truly empty file resets the tail state; a lone partial line keeps it, since
            // that line is a write still in progress.
            if (bytes.isEmpty()) previousLines = emptyList()

            return emptyList()
        }

        // Cutting at the last newline drops the partial trailing line, which will be read once it
        // is complete.
        val lines = content.substring(0, end).split('\n')
        val consumed = consumedPrefix(lines)

        // Stored before parsing, so corrupt lines also count as consumed and are never retried.
        previousLines = lines

        return lines.asSequence()
            .drop(consumed)
            .mapNotNull { line -> if (line.isBlank()) null else parse(line) }
            .toList()
    }

    /** Parses one NDJSON [line] into an observation, or `null` when it is corrupt or unreadable. */
    private fun parse(line: String): CharacterObservation? = try {
        CapturedCharacterMapper.toDomain(json.decodeFromString(CapturedCharacterDto.serializer(), line))
    } catch (failure: Exception) {
        logger.debug(failure) { "Skipping a corrupt captured-character line" }
        null
    }

    /** Rewrites the file keeping only the newest [maximumLines] non-blank lines. */
    private fun trim() {
        try {
            val retained = Files.readAllLines(file, Charsets.UTF_8)
                .filter(String::isNotBlank)
                .takeLast(maximumLines)

            // The temporary file sits in the same directory so the move stays on one file system
            // and can be atomic.
            val temporary = Files.createTempFile(file.parent, file.fileName.toString(), ".tmp")
            val payload = retained.joinToString(separator = "\n", postfix = "\n")

            Files.write(temporary, payload.toByteArray())
            moveIntoPlace(temporary, file)

            // The count now matches the lines actually kept in the file.
            writtenLines = retained.size
        } catch (failure: IOException) {
            logger.warn(failure) { "Could not trim $file" }
        }
    }

    /** Replaces [target] by the [source] file, preferring an atomic move over a plain replace. */
    private fun moveIntoPlace(source: Path, target: Path) {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (failure: IOException) {
            logger.debug(failure) { "Atomic move unavailable for $target, replacing instead" }
            // Readers may briefly see a missing or partial file here; readNew then returns
            // nothing.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * How many leading [lines] were already consumed by the previous [readNew], so the next call can skip
     * exactly them. If the file was rewritten with the previous lines no longer at the head, the result is
     * the longest suffix of [previousLines] that is still a prefix of [lines].
     */
    private fun consumedPrefix(lines: List<String>): Int {
        // The common case is that the file only grew, so the old lines still form its head.
        if (previousLines.size <= lines.size && lines.subList(0, previousLines.size) == previousLines) {
            return previousLines.size
        }

        // KMP failure table over `lines`: match[i] = longest prefix of lines[0..i] that is also a suffix.
        val match = IntArray(lines.size)

        for (index in 1 until lines.size) {
            var length = match[index - 1]

            while (length > 0 && lines[index] != lines[length]) length = match[length - 1]

            if (lines[index] == lines[length]) length++

            match[index] = length
        }

        // Longest suffix of previousLines that is a prefix of lines — length never exceeds both sizes.
        var length = 0

        for (line in previousLines) {
            // For example, previous [a,b,c] and lines [b,c,d] after a trim give 2, so only d is
            // returned.
            while (length > 0 && (length == lines.size || lines[length] != line)) length = match[length - 1]

            if (length < lines.size && lines[length] == line) length++
        }

        return length
    }

    private companion object {
        /** Compact JSON that ignores unknown keys. */
        val COMPACT = Json { ignoreUnknownKeys = true }
    }
}
