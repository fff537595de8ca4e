/*
 * Samples this process's resident memory from a status file on a daemon thread and calls back once
 * when it passes a mebibyte ceiling. start launches the sampler, and stop clears the shared
 * volatile flag and interrupts the thread.
 */
package fr.selsalin.dostuff.data.optimize

import java.nio.file.Files
import java.nio.file.Path

/**
 * Polls the OS resident-set counter for the current process.
 */
public class MemoryWatchdog(
    private val ceilingMebibytes: Int,
    private val status: Path = Path.of("/proc/self/status"),
    private val sampleMillis: Long = 250L,
) {
    @Volatile
    private var running = false
    private var thread: Thread? = null

    public val canEnforce: Boolean
        get() = Files.exists(status)

    public fun start(onCeiling: (Int) -> Unit) {
        // No thread starts when the status file is missing or the ceiling is zero or negative.
        if (!canEnforce || ceilingMebibytes <= 0) return
        running = true
        val monitor = Thread {
            while (running) {
                val residentMib = residentMebibytes()
                if (residentMib != null && residentMib > ceilingMebibytes) {
                    // Clearing the flag before the callback makes the thread report only once.
                    running = false
                    onCeiling(residentMib)
                    return@Thread
                }
                try { Thread.sleep(sampleMillis) } catch (_: InterruptedException) { return@Thread }
            }
        }
        monitor.isDaemon = true
        monitor.name = "dostuff-memory-watchdog"
        monitor.start()
        thread = monitor
    }

    public fun stop() {
        running = false
        thread?.interrupt()
        thread = null
    }

    /**
     * Takes the first VmRSS line, keeps only its digits and turns kibibytes into whole mebibytes,
     * so 2560 kB gives 2; a failed read or parse gives null.
     */
    public fun residentMebibytes(): Int? = runCatching {
        Files.readAllLines(status)
            .firstOrNull { it.startsWith("VmRSS:") }
            ?.filter(Char::isDigit)
            ?.toLongOrNull()
            ?.let { kib -> (kib / 1024L).toInt() }
    }.getOrNull()
}
