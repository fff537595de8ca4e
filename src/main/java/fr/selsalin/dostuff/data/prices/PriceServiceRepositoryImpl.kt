/*
 * Talks to an HTTP price service for one game server at a time: it reads catalogue versions, reads
 * whole catalogues with conditional requests, and posts price contributions. Every request goes
 * through exchange, which runs on the IO dispatcher, turns 404 and 400 into typed failures and
 * hands 2xx and 304 answers to a decoder that reads the body through bodyOf. A contribution is
 * first written to an outbox file named by server id and content hash, then sent, and the file is
 * deleted on success. flushPending resends the files left behind. The User-Agent name is built
 * once from the app info and cached in a volatile field.
 */
package fr.selsalin.dostuff.data.prices

import fr.selsalin.dostuff.data.analytics.ClientAnalyticsMetadata
import fr.selsalin.dostuff.data.prices.dto.PriceCatalogueDto
import fr.selsalin.dostuff.data.prices.dto.PriceContributionResultDto
import fr.selsalin.dostuff.data.prices.dto.PriceErrorDto
import fr.selsalin.dostuff.data.prices.dto.PriceObservationsDto
import fr.selsalin.dostuff.data.prices.dto.PriceVersionDto
import fr.selsalin.dostuff.data.prices.mapper.PriceCatalogueMapper
import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.prices.CatalogueVersion
import fr.selsalin.dostuff.domain.model.prices.ContributionReceipt
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.PriceCatalogue
import fr.selsalin.dostuff.domain.model.prices.PriceContribution
import fr.selsalin.dostuff.domain.repository.AppInfoRepository
import fr.selsalin.dostuff.domain.repository.PriceServiceRepository
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Client for the price service: reads catalogue versions and catalogues, and sends price
 * contributions through a local outbox. The base URL can be overridden with the system property
 * [BASE_URL_PROPERTY].
 */
class PriceServiceRepositoryImpl(
    private val appInfo: AppInfoRepository,
    private val dispatchers: DispatcherProvider,
    private val baseUrl: String = configuredBaseUrl(),
    private val httpClient: HttpClient = defaultHttpClient(),
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val directories: AppDirectories? = null,
    private val analytics: ClientAnalyticsMetadata? = null,
) : PriceServiceRepository {

    // Null until clientName() first succeeds, so get() sends the bare client name before then.
    // Volatile makes a written value visible to other threads; concurrent first calls may each
    // build it, and the last write stays.
    @Volatile
    private var clientName: String? = null

    // A 404 becomes NotFound carrying the request path, since exchange uses the path as its
    // operation name.
    override suspend fun fetchVersion(server: GameServer): Outcome<CatalogueVersion> {
        val path = "$baseUrl/prices/${server.id}/version"
        val request = get(path).build()
        return exchange(path, request) { response ->
            val dto = json.decodeFromString<PriceVersionDto>(bodyOf(response))
            Outcome.Success(PriceCatalogueMapper.toDomain(dto))
        }
    }

    override suspend fun fetchCatalogue(server: GameServer, knownVersion: String?): Outcome<PriceCatalogue?> {
        // A null knownVersion gives an empty query; "v 1" gives "?after=v+1", because URLEncoder
        // encodes spaces as plus signs.
        val query = knownVersion?.let { "?after=${URLEncoder.encode(it, Charsets.UTF_8)}" }.orEmpty()
        // Only the catalogue is read under the v2 prefix; the version and observation endpoints
        // are not.
        val path = "$baseUrl/v2/prices/${server.id}$query"
        // The catalogue is requested gzip-compressed; Java's HTTP client does not decompress on its
        // own, bodyOf does.
        val request = get(path).header(ACCEPT_ENCODING, GZIP)
            .apply { knownVersion?.let { header(IF_NONE_MATCH, "\"$it\"") } }
            .build()
        return exchange(path, request) { response ->
            if (response.statusCode() == HTTP_NOT_MODIFIED) {
                // A 304 means the quoted If-None-Match version is still current, so the body is
                // not read and null tells the caller nothing changed.
                Outcome.Success(null)
            } else {
                // Decoding errors thrown here are caught by the outcomeCatching inside exchange
                // and come back as a Failure.
                val dto = json.decodeFromString<PriceCatalogueDto>(bodyOf(response))
                Outcome.Success(PriceCatalogueMapper.toDomain(dto, server))
            }
        }
    }

    // Fails without sending when the outbox cannot be written; otherwise returns whatever
    // sendBatch returns.
    override suspend fun contribute(contribution: PriceContribution): Outcome<ContributionReceipt> {
        val client = clientName()
        val payload = PriceCatalogueMapper.toDto(contribution, client)
        // The identity is a lowercase hex SHA-256 over the server id and the payload without it.
        val identity = MessageDigest.getInstance("SHA-256")
            .digest("${contribution.server.id}:${json.encodeToString(payload)}".toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        // The hash covers the payload as toDto built it, so the same contribution and client name
        // always give the same identity and the same file name, for example "12_<hash>.json" for
        // server 12.
        val body = json.encodeToString(payload.copy(batchId = identity))
        // Without directories there is no outbox, so nothing is written to disk and the batch is
        // only sent once.
        val outbox = directories?.dataDirectory
            ?.resolve("price-outbox")
            ?.resolve("${contribution.server.id}_$identity.json")

        // The batch is written to the outbox before it is sent; flushPending retries what is left there.
        when (val stored = withContext(dispatchers.io) {
            outcomeCatching("price-outbox") {
                // An existing file means this exact batch is already queued, so it is not written
                // again.
                if (outbox != null && !Files.exists(outbox)) {
                    Files.createDirectories(outbox.parent)
                    // Only names ending in ".json" count, so ".part" temp files and
                    // ".json.invalid" quarantined files do not use the quota.
                    val queuedBytes = Files.list(outbox.parent).use { entries ->
                        entries
                            .filter { entry -> entry.toString().endsWith(".json") }
                            .mapToLong(Files::size)
                            .sum()
                    }
                    // The limit is 67,108,864 bytes and is checked before this body is added. The
                    // exception becomes a Failure through outcomeCatching, and contribute returns
                    // it without sending.
                    if (queuedBytes > MAX_OUTBOX_BYTES) throw IOException("La file de prix hors ligne est pleine.")
                    // The temp file sits in the target directory, so the rename stays on one file
                    // store. Its ".part" suffix keeps it out of the size sum and the flush
                    // listing.
                    val temporary = Files.createTempFile(outbox.parent, "batch-", ".part")
                    try {
                        Files.writeString(temporary, body)
                        Files.move(
                            temporary,
                            outbox,
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    } finally {
                        // After a successful move the temp file is gone and this does nothing;
                        // after a failed write or move it removes the partial file.
                        Files.deleteIfExists(temporary)
                    }
                }
            }
        }) {
            is Outcome.Success -> Unit
            is Outcome.Failure -> return stored
        }

        // The body sent carries the batchId, the same text that was queued, so a later flush
        // resends identical bytes.
        val result = sendBatch(contribution.server.id, body, client)
        // On failure the file stays queued for flushPending.
        if (result is Outcome.Success && outbox != null) {
            withContext(dispatchers.io) { Files.deleteIfExists(outbox) }
        }
        return result
    }

    // Does nothing when there is no data directory or no outbox folder yet.
    override suspend fun flushPending() = withContext(dispatchers.io) {
        val outbox = directories?.dataDirectory?.resolve("price-outbox") ?: return@withContext
        if (!Files.isDirectory(outbox)) return@withContext
        // At most MAX_FLUSH_BATCHES batches per call, in file-name order.
        val batches = Files.list(outbox).use { entries ->
            entries
                .filter { entry -> entry.toString().endsWith(".json") }
                .sorted()
                .limit(MAX_FLUSH_BATCHES.toLong())
                .toList()
        }
        for (file in batches) {
            // A concurrent contribute may delete a file after a successful send, so a file can
            // vanish between listing and reading.
            if (!Files.exists(file)) continue
            val body = try {
                Files.readString(file)
            } catch (exception: NoSuchFileException) {
                continue
            }
            val parsed = try {
                // Decoded only to check observedAt; the original text is what gets resent.
                json.decodeFromString<PriceObservationsDto>(body)
            } catch (exception: SerializationException) {
                // A corrupted batch is set aside instead of being deleted.
                val quarantine = file.resolveSibling("${file.fileName}.invalid")
                // The ".invalid" suffix takes the file out of the ".json" filter, so it is never
                // retried nor counted against the quota.
                Files.move(file, quarantine, StandardCopyOption.REPLACE_EXISTING)
                continue
            }
            // Batches observed more than a week ago are dropped.
            if (Instant.parse(parsed.observedAt).toEpochMilli() < System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1_000) {
                // The cutoff is 604,800,000 ms, counted from the moment this check runs.
                Files.deleteIfExists(file)
                continue
            }
            // The server id is the file name prefix, for example 12 from "12_<hash>.json".
            val serverId = file.fileName.toString().substringBefore('_').toInt()
            // Uses the current client name, which can differ from the one current when the batch
            // was queued.
            when (val result = sendBatch(serverId, body, clientName())) {
                is Outcome.Success -> Files.deleteIfExists(file)
                is Outcome.Failure -> {
                    // 400 and 404 are answers the service will repeat, so retrying would block the
                    // queue forever.
                    if (result.error is DomainError.Validation || result.error is DomainError.NotFound) {
                        // The service rejected this batch; it is set aside.
                        val quarantine = file.resolveSibling("${file.fileName}.invalid")
                        Files.move(file, quarantine, StandardCopyOption.REPLACE_EXISTING)
                    } else {
                        // Any other failure stops the flush; the remaining batches stay queued.
                        return@withContext
                    }
                }
            }
        }
    }

    // Posts an already serialized batch; contribute and flushPending both use it, so its headers
    // and timeout apply to first sends and retries alike.
    private suspend fun sendBatch(
        serverId: Int,
        serializedPayload: String,
        client: String,
    ): Outcome<ContributionReceipt> {
        val path = "$baseUrl/prices/$serverId/observations"
        val requestBuilder = HttpRequest.newBuilder(URI.create(path))
            .header(ACCEPT, JSON)
            .header(CONTENT_TYPE, JSON)
            .header(USER_AGENT, client)
        // The analytics presence, when available, travels in headers beside the payload.
        analytics?.get()?.let { presence ->
            requestBuilder
                .header(CLIENT_HEADER, presence.clientId)
                .header(VERSION_HEADER, presence.version)
        }
        // The per-request timeout is added here, unlike get(), which sets it itself.
        val request = requestBuilder
            .timeout(REQUEST_TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(serializedPayload))
            .build()
        // A 2xx answer is decoded into a receipt; other statuses are handled inside exchange.
        return exchange(path, request) { response ->
            val result = json.decodeFromString<PriceContributionResultDto>(bodyOf(response))
            Outcome.Success(PriceCatalogueMapper.toDomain(result))
        }
    }

    /**
     * Sends a request on the IO dispatcher. 404 and 400 become typed [DomainError] failures;
     * other unexpected statuses and thrown exceptions go through [outcomeCatching].
     */
    private suspend fun <T> exchange(
        operation: String,
        request: HttpRequest,
        onResponse: (HttpResponse<ByteArray>) -> Outcome<T>,
    ): Outcome<T> = withContext(dispatchers.io) {
        // The block returns an Outcome, so caught is nested. Success unwraps the decoder's own
        // result, while Failure carries an exception thrown by the send, by the decoder or by the
        // unexpected-status branch.
        when (val caught = outcomeCatching(operation) {
            // sendAsync with await suspends the coroutine instead of blocking a thread while it
            // waits.
            val response = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).await()
            when (response.statusCode()) {
                HTTP_NOT_FOUND -> Outcome.Failure(DomainError.NotFound(operation))
                // The reason comes from the response body, see reasonOf.
                HTTP_BAD_REQUEST -> Outcome.Failure(
                    DomainError.Validation(FIELD, reasonOf(response)),
                )
                // 304 is a successful answer that carries no body.
                HTTP_NOT_MODIFIED -> onResponse(response)
                in SUCCESS_STATUSES -> onResponse(response)
                else -> throw IOException(
                    "The price service answered ${response.statusCode()} for $operation",
                )
            }
        }) {
            is Outcome.Success -> caught.value
            is Outcome.Failure -> caught
        }
    }

    // The header is matched case-insensitively; a missing header gives "" and the bytes are used
    // raw. The result is always decoded as UTF-8.
    private fun bodyOf(response: HttpResponse<ByteArray>): String {
        val bytes = if (response.headers().firstValue(CONTENT_ENCODING).orElse("")
                .equals(GZIP, ignoreCase = true)
        ) {
            GZIPInputStream(ByteArrayInputStream(response.body())).use { stream -> stream.readAllBytes() }
        } else response.body()
        return String(bytes, Charsets.UTF_8)
    }

    /** Keeps the service's own explanation when there is one; the status code is the floor. */
    private fun reasonOf(response: HttpResponse<ByteArray>): String =
        runCatching {
            // runCatching also absorbs gzip and parse errors, so a bad body still yields a reason.
            // For example, a 400 with an empty error field gives "HTTP 400".
            json.decodeFromString<PriceErrorDto>(bodyOf(response))
                .error
        }.getOrNull()
            ?.takeIf { detail -> detail.isNotBlank() }
            ?: "HTTP ${response.statusCode()}"

    // Version "1.4.0" gives "dostuff/1.4.0". A failed or blank app info gives "dostuff/unknown",
    // and that value is cached too.
    private suspend fun clientName(): String {
        clientName?.let { return it }
        val version = appInfo.get().getOrNull()?.version?.takeIf { it.isNotBlank() } ?: UNKNOWN_VERSION
        return "$CLIENT/$version".also { clientName = it }
    }

    // Reads the cached field without building it, so it does not suspend.
    private fun get(path: String): HttpRequest.Builder = HttpRequest.newBuilder(URI.create(path))
        .header(ACCEPT, JSON)
        .header(USER_AGENT, clientName ?: CLIENT)
        .timeout(REQUEST_TIMEOUT)
        .GET()

    companion object {
        /** Used when [BASE_URL_PROPERTY] is unset or blank. */
        const val DEFAULT_BASE_URL: String = "https://price-service.example"

        /** System property that overrides [DEFAULT_BASE_URL]; read on each call of [configuredBaseUrl]. */
        const val BASE_URL_PROPERTY: String = "dostuff.prices.url"

        /**
         * Resolves the API endpoint: the system property wins, the built-in default applies
         * otherwise. Blank values are treated as absent.
         */
        fun configuredBaseUrl(): String = System.getProperty(BASE_URL_PROPERTY)
            ?.trim()
            ?.trimEnd('/')
            ?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_BASE_URL

        // The connect timeout of 15 seconds applies to each connection, separately from the
        // 60-second request timeout. NORMAL follows redirects except from HTTPS to HTTP.
        fun defaultHttpClient(): HttpClient = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()

        private const val CLIENT = "dostuff"
        private const val UNKNOWN_VERSION = "unknown"
        private const val FIELD = "prices"
        private const val JSON = "application/json"
        private const val GZIP = "gzip"
        private const val CLIENT_HEADER = "X-Dostuff-Client"
        private const val VERSION_HEADER = "X-Dostuff-Version"
        private const val ACCEPT = "Accept"
        private const val ACCEPT_ENCODING = "Accept-Encoding"
        private const val CONTENT_ENCODING = "Content-Encoding"
        private const val CONTENT_TYPE = "Content-Type"
        private const val IF_NONE_MATCH = "If-None-Match"
        private const val USER_AGENT = "User-Agent"
        private const val HTTP_BAD_REQUEST = 400
        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_NOT_MODIFIED = 304
        // 304 is outside this range, so exchange lists it on its own.
        private val SUCCESS_STATUSES = 200..299
        private val REQUEST_TIMEOUT: Duration = Duration.ofSeconds(60)
        private val CONNECT_TIMEOUT: Duration = Duration.ofSeconds(15)
        // Caps the files read by one flushPending call; the rest wait for the next call.
        private const val MAX_FLUSH_BATCHES = 8
        // This is 64 MiB, counted over queued ".json" files only.
        private const val MAX_OUTBOX_BYTES = 64L * 1_024L * 1_024L
    }
}
