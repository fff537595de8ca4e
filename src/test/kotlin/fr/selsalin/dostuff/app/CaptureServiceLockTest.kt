/*
 * Holds the OS lock on capture-service.lock in the program's data directory, then starts a second
 * JVM on the same class path in `--capture-service` mode with the same temporary home. That JVM
 * must exit with 0 within a minute and report "already running". A separate process is needed
 * because file locks belong to the whole JVM: a second lock on the same file from this process
 * would throw instead of meeting a held lock.
 */
package fr.selsalin.dostuff.app

import fr.selsalin.dostuff.TestDirectories
import org.junit.jupiter.api.io.TempDir
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** J25: a second `--capture-service` finds the lock of the running one and exits 0 at once. */
class CaptureServiceLockTest {
    @Test
    fun `a second capture service exits 0 while another holds the lock`(@TempDir home: Path) {
        val dataDirectory = TestDirectories(home).directories.dataDirectory
        Files.createDirectories(dataDirectory)
        // The lock lasts until `use` closes the channel, so the child runs for its whole life
        // while the lock is held.
        FileChannel.open(dataDirectory.resolve("capture-service.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock() // this test process stands for the running instance
            val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
            val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "fr.selsalin.dostuff.app.MainKt", "--capture-service")
                .redirectErrorStream(true)
                .apply {
                    // These variables match the ones TestDirectories answers, so the child derives
                    // the same data directory and the same lock path.
                    environment()["HOME"] = home.toString()
                    environment()["XDG_CONFIG_HOME"] = home.resolve("config").toString()
                    environment()["XDG_DATA_HOME"] = home.resolve("data").toString()
                    environment()["XDG_STATE_HOME"] = home.resolve("state").toString()
                }.start()
            // Output is read to its end before waiting, and stderr is merged into it. The child
            // therefore cannot stall on a full pipe, and every assertion message carries its whole
            // log.
            val output = process.inputStream.bufferedReader().readText()
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), output)
            assertEquals(0, process.exitValue(), output)
            assertTrue("already running" in output, output)
        }
    }
}
