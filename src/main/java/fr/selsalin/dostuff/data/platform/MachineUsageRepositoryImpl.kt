/*
 * Streams machine usage from the proc files: a first read of per-core jiffy counters sets a
 * baseline, then each sample interval rereads them and emits loads from the difference, along with
 * the resident memory and the available memory from ProcMemInfo. Counter and resident reads turn
 * failures into an empty list or zero rather than ending the flow. The flow never completes on its
 * own.
 */
package fr.selsalin.dostuff.data.platform

import fr.selsalin.dostuff.domain.model.MachineUsage
import fr.selsalin.dostuff.domain.repository.MachineUsageRepository
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Periodically samples per-core CPU load, the process resident memory and the available memory.
class MachineUsageRepositoryImpl(
    private val stat: Path = Path.of("/proc/stat"),
    private val status: Path = Path.of("/proc/self/status"),
    private val meminfo: Path = Path.of("/proc/meminfo"),
    private val sampleMillis: Long = SAMPLE_MILLIS,
) : MachineUsageRepository {

    override fun observe(): Flow<MachineUsage> = flow {
        if (!Files.exists(stat)) return@flow // no stat file: nothing to stream
        var previous = coreTimes()
        while (true) {
            delay(sampleMillis)
            val current = coreTimes()
            emit(MachineUsage(loadsBetween(previous, current), resident(), ProcMemInfo.read(meminfo).availableMebibytes))
            previous = current
        }
    }

    // Cumulative (total, idle) jiffies for each per-core cpuN line.
    private fun coreTimes(): List<CoreTime> = runCatching {
        // The character at position 3 must be a digit, so only per-core lines like "cpu0" pass and
        // the aggregate "cpu " line is skipped.
        Files.readAllLines(stat)
            .filter { it.startsWith(CORE_PREFIX) && it.getOrNull(IDLE_INDEX)?.isDigit() == true }
            .mapNotNull { line ->
                val fields = line.split(' ').drop(1).mapNotNull { it.toLongOrNull() }
                if (fields.size < IDLE_FIELDS) {
                    null
                } else {
                    // Idle time counts both idle and iowait; the total sums every numeric field
                    // after the label.
                    CoreTime(fields.sum(), fields[IDLE_INDEX] + fields[IOWAIT_INDEX])
                }
            }
    }.getOrElse { emptyList() }

    /**
     * Example: total 1000→1100 and idle 800→860 give (100−60)/100 = 0.4. A core with no previous
     * entry reads 0.
     */
    private fun loadsBetween(previous: List<CoreTime>, current: List<CoreTime>): List<Float> =
        current.mapIndexed { index, now ->
            val before = previous.getOrNull(index) ?: return@mapIndexed 0f
            val totalDelta = (now.total - before.total).toFloat()
            // A zero or negative delta yields 0, which avoids division by zero.
            if (totalDelta <= 0f) {
                0f
            } else {
                ((totalDelta - (now.idle - before.idle)) / totalDelta).coerceIn(0f, 1f)
            }
        }

    // VmRSS in kilobytes, converted to mebibytes.
    private fun resident(): Int = runCatching {
        // "VmRSS: 20480 kB" keeps the digits 20480, and integer division by 1024 gives 20.
        Files.readAllLines(status)
            .firstOrNull { it.startsWith(RESIDENT_FIELD) }
            ?.filter(Char::isDigit)
            ?.toLongOrNull()
            ?.let { (it / 1024).toInt() }
            ?: 0
    }.getOrDefault(0)

    private data class CoreTime(val total: Long, val idle: Long)

    private companion object {
        const val CORE_PREFIX = "cpu"
        const val RESIDENT_FIELD = "VmRSS:"
        const val IDLE_INDEX = 3
        const val IOWAIT_INDEX = 4
        const val IDLE_FIELDS = 5
        const val SAMPLE_MILLIS = 250L
    }
}
