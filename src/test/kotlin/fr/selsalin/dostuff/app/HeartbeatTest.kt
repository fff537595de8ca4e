/*
 * Records each request to a loopback server as "METHOD path" plus body, and answers 204 with no
 * body. The session points the prices host at this server. With usage statistics off, the
 * heartbeat use case runs for a second and no request may arrive. Once statistics are on, a POST
 * to /clients/heartbeat must arrive within 15 seconds. Its JSON body must carry the client id and
 * version that the repositories report.
 */
package fr.selsalin.dostuff.app

import com.sun.net.httpserver.HttpServer
import fr.selsalin.dostuff.AppSession
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.repository.AppInfoRepository
import fr.selsalin.dostuff.domain.repository.ClientIdentityRepository
import fr.selsalin.dostuff.domain.usecase.analytics.RunClientHeartbeatUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetUsageStatisticsUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** J6: the usage heartbeat reaches {prices.url}/clients/heartbeat only while usage statistics are on. */
class HeartbeatTest {
    @Test
    fun `no heartbeat while statistics are off, one with the client id and version once on`(@TempDir home: Path) = runBlocking {
        val received = LinkedBlockingQueue<Pair<String, String>>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                received += "${exchange.requestMethod} ${exchange.requestURI.path}" to exchange.requestBody.readBytes().decodeToString()
                // A length of -1 sends 204 with no body, and `close` ends the exchange.
                exchange.sendResponseHeaders(204, -1)
                exchange.close()
            }
            start()
        }
        AppSession(home, mapOf("dostuff.prices.url" to "http://127.0.0.1:${server.address.port}")).use { session ->
            val setUsageStatistics = session.koin.get<SetUsageStatisticsUseCase>()
            setUsageStatistics(false)
            // The heartbeat runs on Default as a child of `runBlocking`. It does not end by
            // itself, so it must be cancelled, or `runBlocking` would wait for it forever.
            val heartbeat = launch(Dispatchers.Default) { session.koin.get<RunClientHeartbeatUseCase>()() }
            try {
                // `poll` returns null when nothing arrives within the second, so this only proves
                // silence for that window.
                assertNull(received.poll(1, TimeUnit.SECONDS))
                setUsageStatistics(true)
                // If no request arrives within 15 seconds, `poll` gives null and `!!` fails the
                // test.
                val (request, body) = received.poll(15, TimeUnit.SECONDS)!!
                assertEquals("POST /clients/heartbeat", request)
                val presence = Json.parseToJsonElement(body) as JsonObject
                assertEquals(session.koin.get<ClientIdentityRepository>().get().getOrNull(), presence["clientId"]!!.jsonPrimitive.content)
                assertEquals(session.koin.get<AppInfoRepository>().get().getOrNull()!!.version, presence["version"]!!.jsonPrimitive.content)
            } finally {
                // The heartbeat is cancelled before the session closes, since closing stops Koin
                // under it.
                heartbeat.cancel()
                server.stop(0)
            }
        }
    }
}
