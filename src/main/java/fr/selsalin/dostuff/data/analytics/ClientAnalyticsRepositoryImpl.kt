/*
 * Posts a client presence heartbeat as JSON to the configured base URL, running on the IO
 * dispatcher. Presence metadata is read first, and when it is absent the call succeeds without any
 * network traffic. Building, sending and status checking all run inside outcomeCatching, which
 * receives the URL, so a transport error or an unexpected status thrown as IOException goes to
 * that wrapper.
 */
package fr.selsalin.dostuff.data.analytics

import fr.selsalin.dostuff.data.analytics.dto.ClientPresenceDto
import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.prices.PriceServiceRepositoryImpl
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.repository.ClientAnalyticsRepository
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

class ClientAnalyticsRepositoryImpl(
    private val metadata: ClientAnalyticsMetadata,
    private val dispatchers: DispatcherProvider,
    private val baseUrl: String = PriceServiceRepositoryImpl.configuredBaseUrl(),
    private val httpClient: HttpClient = PriceServiceRepositoryImpl.defaultHttpClient(),
) : ClientAnalyticsRepository {

    override suspend fun heartbeat() = withContext(dispatchers.io) {
        // Nothing to report when no presence metadata is available.
        val presence = metadata.get() ?: return@withContext Outcome.Success(Unit)
        val url = "$baseUrl/clients/heartbeat"
        outcomeCatching(url) {
            // The 15 second timeout bounds the wait for the response, and the User-Agent carries
            // the client version from the presence data.
            val request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .header("User-Agent", "dostuff/${presence.version}")
                .timeout(Duration.ofSeconds(15))
                .POST(
                    HttpRequest.BodyPublishers.ofString(
                        Json.encodeToString(
                            ClientPresenceDto.serializer(),
                            presence,
                        ),
                    ),
                )
                .build()
            // Awaiting sendAsync suspends the coroutine instead of blocking an IO thread, and the
            // body is discarded because only the status code is used.
            val response = httpClient.sendAsync(
                request,
                HttpResponse.BodyHandlers.discarding(),
            ).await()
            // Only 204 counts as success, so even a 200 reply is reported as a failure.
            if (response.statusCode() != 204) {
                throw IOException(
                    "The client presence service answered ${response.statusCode()}",
                )
            }
        }
    }
}
