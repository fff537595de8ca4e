package fr.selsalin.dostuff.data.platform

import fr.selsalin.dostuff.domain.model.MachineMemory
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads the machine's RAM from Linux's `/proc/meminfo`. A missing file gives a zero total and no
 * available memory; a missing `MemAvailable` line leaves the available memory unknown.
 */
object ProcMemInfo {
    fun read(meminfo: Path): MachineMemory {
        if (!Files.exists(meminfo)) return MachineMemory(0, null)
        // Lines that do not parse are skipped; if a name repeats, its last value wins.
        val fields = Files.readAllLines(meminfo).mapNotNull(::fieldOf).toMap()
        return MachineMemory(
            totalMebibytes = mebibytesOf(fields["MemTotal"]) ?: 0,
            availableMebibytes = mebibytesOf(fields["MemAvailable"]),
        )
    }

    /** One `Name:   12345 kB` line as `Name` to its value in kibibytes. */
    private fun fieldOf(line: String): Pair<String, Long>? {
        // A line with no colon or an empty name yields null.
        val name = line.substringBefore(':', missingDelimiterValue = "").takeIf(String::isNotEmpty)
            ?: return null
        val kilobytes = line.substringAfter(':').trim().removeSuffix(" kB").trim().toLongOrNull()
        return kilobytes?.let { name to it }
    }

    /**
     * Rounds down: 16_384_123 kB gives 16_000 MiB, and anything under 1_024 kB gives 0.
     */
    private fun mebibytesOf(kilobytes: Long?): Int? = kilobytes?.let { (it / 1_024L).toInt() }
}
