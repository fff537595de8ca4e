/*
 * Runs price synchronization against an HTTP server on the loopback whose answers the test
 * controls. The server answers a version document and a gzip price catalogue for one server id,
 * and answers 503 to every path once the down flag is set. Each request for the catalogue is
 * counted. The test wires a database-backed catalogue, a status repository, the price service
 * pointed at the server's port and a fixed clock into SynchronizePricesUseCase. It then calls the
 * sync three times: a first download, a repeat while the version is unchanged, and an outage.
 */
package fr.selsalin.dostuff.data

import com.sun.net.httpserver.HttpServer
import fr.selsalin.dostuff.TestDirectories
import fr.selsalin.dostuff.data.database.DofusDatabaseFactory
import fr.selsalin.dostuff.data.prices.PriceCatalogRepositoryImpl
import fr.selsalin.dostuff.data.prices.PriceServiceRepositoryImpl
import fr.selsalin.dostuff.data.prices.PriceStatusRepositoryImpl
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.AppInfo
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.PriceSyncState
import fr.selsalin.dostuff.domain.repository.AppInfoRepository
import fr.selsalin.dostuff.domain.usecase.prices.SynchronizePricesUseCase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.zip.GZIPOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** A price service on the loopback: one version, one gzip catalogue, or an outage. */
class PriceSyncTest {
    @TempDir
    lateinit var home: Path

    /**
     * Counts requests for the catalogue, not for the version, so the test can see whether a sync
     * downloaded again.
     */
    private var downloads = 0
    /**
     * Once set, every request gets a 503 with no body, whatever its path.
     */
    private var down = false
    /**
     * Port 0 lets the system choose a free port, and the test reads it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // A null body stands for failure, both during an outage and for any path the server
            // does not know.
            val body = when {
                down -> null
                // The version document reports v7 and 2 items, which the sync reports as its
                // result.
                path == "/prices/295/version" -> """{"version":"v7","itemCount":2}""".encodeToByteArray()
                path == "/v2/prices/295" -> {
                    downloads++
                    exchange.responseHeaders.add("Content-Encoding", "gzip")
                    // Item 100 has an average price, and item 101 has a listing of four lots.
                    gzip(
                        """{"server":{"id":295},"version":"v7","items":[
                            {"id":100,"average":{"price":12,"at":"2026-01-01T00:00:00Z"},"updatedAt":"2026-01-01T00:00:00Z"},
                            {"id":101,"listing":{"lots":[5,45,400,3900],"at":"2026-01-02T00:00:00Z"},"updatedAt":"2026-01-02T00:00:00Z"}]}""",
                    )
                }
                else -> null
            }
            // Length -1 sends the 503 with no body; a 200 declares the exact size of the bytes
            // written next.
            exchange.sendResponseHeaders(if (body == null) 503 else 200, body?.size?.toLong() ?: -1)
            // Closing the body ends the exchange even when nothing was written.
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        start()
    }

    /**
     * Closing the GZIPOutputStream writes the gzip trailer before toByteArray reads the buffer.
     */
    private fun gzip(text: String) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(text.encodeToByteArray()) } }.toByteArray()

    /**
     * Stops the server at once after each test and frees its port.
     */
    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `a server's price catalogue is downloaded once, kept while current, and an outage keeps the last state`() = runBlocking {
        // The catalogue sits in a database opened under the temporary home, so the prices written
        // by the sync can be queried right after.
        val catalog = PriceCatalogRepositoryImpl(DofusDatabaseFactory(TestDirectories(home).directories).open(), TestDirectories)
        val status = PriceStatusRepositoryImpl()
        val appInfo = object : AppInfoRepository {
            override suspend fun get() = Outcome.Success(AppInfo("DoStuff", "1.0.0", "local", ""))
        }
        val service = PriceServiceRepositoryImpl(appInfo, TestDirectories, baseUrl = "http://127.0.0.1:${server.address.port}")
        // The clock is fixed at 1000.
        val sync = SynchronizePricesUseCase(catalog, service, status, Clock { 1_000 })

        val ready = assertIs<Outcome.Success<PriceSyncState.Ready>>(sync(GameServer.DRACONIROS)).value
        // Both the version and the item count come from the version document.
        assertEquals("v7" to 2, ready.version to ready.itemCount)
        val prices = catalog.pricesFor(GameServer.DRACONIROS, setOf(100, 101)).getOrNull()!!
        // Item 100 was stored with its average price only, and item 101 with its four lots.
        assertEquals(12L, prices.getValue(100).average!!.kamas)
        assertEquals(listOf(5L, 45, 400, 3900), prices.getValue(101).listing!!.lots)

        sync(GameServer.DRACONIROS) // the same version: nothing is downloaded again
        assertEquals(1, downloads)

        // Every later request gets a 503, including the request for the version.
        down = true
        assertIs<Outcome.Failure>(sync(GameServer.DRACONIROS))
        // The Failed state keeps the previous Ready state, so the last good version stays visible.
        val failed = assertIs<PriceSyncState.Failed>(status.observeSync().first())
        assertEquals("v7", failed.previous!!.version)
    }
}
