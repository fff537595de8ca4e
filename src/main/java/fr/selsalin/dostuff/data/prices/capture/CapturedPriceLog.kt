package fr.selsalin.dostuff.data.prices.capture

import fr.selsalin.dostuff.data.prices.capture.dto.CapturedPriceDto
import fr.selsalin.dostuff.data.prices.capture.mapper.CapturedPriceMapper
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.PriceObservation
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.Json
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

private val logger: KLogger = KotlinLogging.logger {}

/**
 * A newline-delimited JSON log of captured prices. Once it grows past [maximumLines] the
 * oldest entries are dropped; [readNew] returns only the lines it has not returned before.
 */
class CapturedPriceLog(
    directories: AppDirectories,
    private val json: Json = COMPACT,
    private val maximumLines: Int = 5_000,
) {
    private val file: Path = directories.dataDirectory.resolve(FILE_NAME)
    private val lock = Any()

    /**
     * Counts lines written by this instance since the last truncate or trim, not lines already in
     * the file.
     */
    private var writtenLines = 0

    // The complete lines seen by the last read, compared with what is on disk the next time.
    private var previousLines: List<String> = emptyList()

    /** Empties the log, creating it if needed. */
    fun truncate() {
        synchronized(lock) {
            try {
                Files.createDirectories(file.parent)
                Files.write(file, ByteArray(0), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
                writtenLines = 0
            } catch (failure: IOException) {
                logger.warn(failure) { "Could not truncate $file" }
            }
        }
    }

    /** Appends every record of [observation] in a single write. */
    fun append(server: GameServer, observation: PriceObservation) {
        val records = CapturedPriceMapper.toDtos(server, observation)
        if (records.isEmpty()) return

        // Every record ends in a newline, so a finished write never leaves a fragment that readNew
        // would hold back.
        val payload = records.joinToString(separator = "") { json.encodeToString(CapturedPriceDto.serializer(), it) + "\n" }
        val bytes = payload.toByteArray()
        synchronized(lock) {
            try {
                Files.createDirectories(file.parent)
                Files.write(
                    file,
                    bytes,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND,
                )
                writtenLines += records.size
                // Example: at 4,999 with a 5,000 limit, appending 3 gives 5,002, so the oldest 2
                // are dropped.
                if (writtenLines > maximumLines) trim()
            } catch (failure: IOException) {
                logger.warn(failure) { "Could not append to $file" }
            }
        }
    }

    /**
     * Returns only the observations from lines that arrived since the last call, grouped by
     * server. Where the last read lines are after a trim is worked out by [consumedPrefix].
     */
    fun readNew(): Map<GameServer, List<PriceObservation>> {
        val bytes = try {
            if (!Files.isRegularFile(file)) return emptyMap()
            Files.readAllBytes(file)
        } catch (failure: IOException) {
            logger.debug(failure) { "Could not read $file" }
            return emptyMap()
        }
        val content = bytes.toString(Charsets.UTF_8)

        // A trailing fragment is a line still being written; it is left for a later read
        // instead of being parsed as a corrupt record.
        val complete = content.lastIndexOf('\n')
        if (complete < 0) {
            // An emptied file, as after truncate, restarts from nothing. A lone fragment keeps the
            // earlier lines for comparison.
            if (content.isEmpty()) previousLines = emptyList()
            return emptyMap()
        }

        // Cutting at the last newline leaves no empty trailing element. Blank lines in between
        // still count as positions for consumedPrefix.
        val lines = content.substring(0, complete).split('\n')
        val alreadyRead = consumedPrefix(lines)
        // Stored before parsing, so corrupt lines are counted as read and never retried.
        previousLines = lines

        val grouped = LinkedHashMap<GameServer, MutableList<PriceObservation>>()
        for (line in lines.drop(alreadyRead)) {
            if (line.isBlank()) continue
            parse(line)?.let { (server, observation) -> grouped.getOrPut(server) { mutableListOf() }.add(observation) }
        }
        return grouped
    }

    private fun parse(line: String): Pair<GameServer, PriceObservation>? = try {
        CapturedPriceMapper.toDomain(json.decodeFromString(CapturedPriceDto.serializer(), line))
    } catch (failure: Exception) {
        logger.debug(failure) { "Skipping a corrupt captured-price line" }
        null
    }

    /** Keep the newest entries. Called with the lock held. */
    private fun trim() {
        try {
            val kept = Files.readAllLines(file).filter { it.isNotBlank() }.takeLast(maximumLines)
            // Created beside the log so the move stays within one directory's file system.
            val temporary = Files.createTempFile(file.parent, FILE_NAME, ".tmp")
            // The trailing newline keeps the last kept entry from looking like a line still being
            // written.
            Files.write(temporary, kept.joinToString(separator = "\n", postfix = "\n").toByteArray())
            moveIntoPlace(temporary, file)
            writtenLines = kept.size
        } catch (failure: IOException) {
            logger.warn(failure) { "Could not trim $file" }
        }
    }

    private fun moveIntoPlace(from: Path, to: Path) {
        try {
            // Readers see either the old file or the trimmed one, never a partly written file.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE)
        } catch (failure: IOException) {
            // Falls back to a plain replace where atomic moves are not supported.
            logger.debug(failure) { "Atomic move unavailable for $to, replacing instead" }
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private companion object {
        private const val FILE_NAME = "captured-prices.ndjson"

        // Tolerates fields it does not know.
        private val COMPACT: Json = Json { ignoreUnknownKeys = true }
    }

    /**
     * How many leading lines of [lines] were already read: all of the previous read if it is
     * still a prefix, otherwise the longest ending of the previous read that begins [lines].
     */
    private fun consumedPrefix(lines: List<String>): Int {
        // Common case with no trim in between: the file still starts with everything read last
        // time, so only what follows is new.
        if (previousLines.size <= lines.size && lines.subList(0, previousLines.size) == previousLines) {
            return previousLines.size
        }

        // For each prefix of [lines], the length of its longest proper border.
        val failure = IntArray(lines.size)
        for (i in 1 until lines.size) {
            var length = failure[i - 1]
            while (length > 0 && lines[i] != lines[length]) length = failure[length - 1]
            if (lines[i] == lines[length]) length++
            failure[i] = length
        }
        // The longest ending of the previous lines that is still the beginning of this file.
        var matched = 0
        for (line in previousLines) {
            // A match already as long as the whole file cannot grow, so it falls back to a shorter
            // border like a mismatch does.
            while (matched > 0 && (matched == lines.size || lines[matched] != line)) matched = failure[matched - 1]
            if (matched < lines.size && lines[matched] == line) matched++
        }
        // Example: previous a,b,c,d and file c,d,e after a trim gives 2, so only e is new.
        return matched
    }
}
