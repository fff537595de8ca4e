/*
 * Runs AppUpdateService against a loopback release server. /releases/latest describes one Linux
 * installer with the size and SHA-256 of `installer`, and every other path serves `served`. JUnit
 * makes a new instance for each test, so each test gets its own server and `served` value; the
 * server is stopped after each test. Each test walks the service through check, download and
 * install. The launcher only records the file it is given.
 */
package fr.selsalin.dostuff.data

import com.sun.net.httpserver.HttpServer
import fr.selsalin.dostuff.TestDirectories
import fr.selsalin.dostuff.data.update.AppUpdateService
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppInfo
import fr.selsalin.dostuff.domain.model.UpdatePhase
import fr.selsalin.dostuff.domain.repository.AppInfoRepository
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** A release server on the loopback that describes one installer and serves [served] as its bytes. */
class AppUpdateTest {
    @TempDir
    lateinit var home: Path

    /**
     * 3000 bytes that cycle through 0..250, so a single changed byte changes the SHA-256.
     */
    private val installer = ByteArray(3000) { (it % 251).toByte() }
    /**
     * Starts equal to `installer`. A test may swap it before downloading, while the release
     * description still announces the size and hash of `installer`.
     */
    private var served = installer
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val origin = "http://127.0.0.1:${address.port}"
            // The digest is written as lowercase hex, two digits per byte.
            val sha = MessageDigest.getInstance("SHA-256").digest(installer).joinToString("") { "%02x".format(it) }
            val body = when (exchange.requestURI.path) {
                "/releases/latest" -> """{"version":"1.2.0","notes":"Nouveautés","assets":[{"platform":"linux","kind":"installer",
                    "fileName":"dostuff_1.2.0.deb","sizeBytes":${installer.size},"sha256":"$sha",
                    "downloadUrl":"$origin/downloads/1.2.0/dostuff_1.2.0.deb"}]}""".encodeToByteArray()
                else -> served
            }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @AfterEach
    fun stop() = server.stop(0)

    private val launched = mutableListOf<Path>()
    private fun service() = AppUpdateService(
        object : AppInfoRepository {
            // Version 1.1.9 is below the served 1.2.0, so the release counts as an update.
            override suspend fun get() = Outcome.Success(AppInfo("DoStuff", "1.1.9", "local", ""))
        },
        TestDirectories(home).directories,
        TestDirectories,
        origin = "http://127.0.0.1:${server.address.port}",
        launcher = { launched.add(it) },
    )

    @Test
    fun `a newer release is offered, downloaded with its size and SHA-256 checked, then launched`() = runBlocking {
        val updates = service()
        updates.check()
        assertEquals(UpdatePhase.AVAILABLE to "1.2.0", updates.state.value.phase to updates.state.value.version)
        updates.download()
        assertEquals(UpdatePhase.READY, updates.state.value.phase)
        updates.install()
        assertEquals(UpdatePhase.LAUNCHED, updates.state.value.phase)
        assertTrue(Files.readAllBytes(launched.single()).contentEquals(installer))
    }

    @Test
    fun `an installer whose bytes do not match its SHA-256 is refused and nothing is kept`() = runBlocking {
        // Byte 10 holds 10 (10 % 251) and becomes 99. The size stays 3000, so only the hash check
        // can catch the change.
        served = installer.copyOf().also { it[10] = 99 }
        val updates = service()
        updates.check()
        updates.download()
        assertEquals(UpdatePhase.AVAILABLE, updates.state.value.phase)
        assertNotNull(updates.state.value.error)
        // XDG_DATA_HOME is home/data, so downloads land in home/data/dostuff/updates. `Files.list`
        // throws if that directory is missing, so the test expects it to exist and to be empty.
        assertEquals(emptyList(), Files.list(home.resolve("data/dostuff/updates")).use { it.toList() })
    }
}
