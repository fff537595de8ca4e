package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.data.encyclopedia.dto.AppearanceDto
import fr.selsalin.dostuff.data.encyclopedia.dto.BreedDto
import fr.selsalin.dostuff.data.encyclopedia.dto.CharacteristicDto
import fr.selsalin.dostuff.data.encyclopedia.dto.CraftResourceDto
import fr.selsalin.dostuff.data.encyclopedia.dto.EffectTemplateDto
import fr.selsalin.dostuff.data.encyclopedia.dto.ItemDto
import fr.selsalin.dostuff.data.encyclopedia.dto.ItemSetDto
import fr.selsalin.dostuff.data.encyclopedia.dto.ItemTypeDto
import fr.selsalin.dostuff.data.encyclopedia.dto.JobDto
import fr.selsalin.dostuff.data.encyclopedia.dto.PageDto
import fr.selsalin.dostuff.data.encyclopedia.dto.RecipeDto
import fr.selsalin.dostuff.data.encyclopedia.dto.ResourceDto
import fr.selsalin.dostuff.data.encyclopedia.dto.SpellDto
import fr.selsalin.dostuff.data.encyclopedia.dto.SpellLevelDto
import fr.selsalin.dostuff.data.encyclopedia.dto.SpellVariantDto
import kotlinx.coroutines.future.await
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * HTTP access to the DofusDB API.
 *
 * Reads are paginated with the `$limit` / `$skip` query parameters and every collection
 * endpoint wraps its rows in the same response envelope ([PageDto]). Each function walks every page itself so
 * callers always receive the full collection in one list.
 *
 * Batches of 50 and an identifying `User-Agent` keep the load on the upstream service modest.
 */
class DofusDbClient(
    private val baseUrl: String = configuredBaseUrl(),
    private val httpClient: HttpClient = defaultHttpClient(),
    private val json: Json = defaultJson(),
) {

    /** Game data version the upstream database reports, stripped of whitespace and quotes. */
    suspend fun gameVersion(): String = get("$baseUrl/version").trim().trim('"')

    suspend fun characteristics(): List<CharacteristicDto> = readAll("characteristics", CharacteristicDto.serializer())

    suspend fun itemTypes(): List<ItemTypeDto> = readAll("item-types", ItemTypeDto.serializer())

    suspend fun effectTemplates(): List<EffectTemplateDto> = readAll("effects", EffectTemplateDto.serializer())

    suspend fun itemSets(): List<ItemSetDto> = readAll("item-sets", ItemSetDto.serializer())

    suspend fun breeds(): List<BreedDto> = readAll("breeds", BreedDto.serializer())

    /** Every spell variant. */
    suspend fun spellVariants(): List<SpellVariantDto> = readAll("spell-variants", SpellVariantDto.serializer())

    /** Spells whose type id is one of [typeIds]. */
    suspend fun spellsOfTypes(typeIds: List<Int>): List<SpellDto> {
        // Without a filter, readAll would download the whole unfiltered collection, so an empty id
        // list short-circuits with no request.
        if (typeIds.isEmpty()) return emptyList()
        return readAll(
            "spells",
            SpellDto.serializer(),
            filter = typeIds.joinToString(separator = "&") { "typeId[\$in][]=$it" },
        )
    }

    /** Spell levels resolved by db id, fetched in batches. */
    suspend fun spellLevels(
        levelIds: List<Int>,
        onProgress: (loaded: Int, total: Int) -> Unit,
    ): List<SpellLevelDto> {
        if (levelIds.isEmpty()) return emptyList()
        val out = mutableListOf<SpellLevelDto>()
        // Ids are sent PAGE_SIZE at a time so each batch fits in one page and keeps the query
        // string bounded. For example, 120 ids become batches of 50, 50 and 20.
        for (batch in levelIds.chunked(PAGE_SIZE)) {
            out += readAll(
                "spell-levels",
                SpellLevelDto.serializer(),
                filter = batch.joinToString(separator = "&") { "id[\$in][]=$it" },
            )
            // Progress counts rows returned rather than ids sent, so it can end below the total.
            onProgress(out.size, levelIds.size)
        }
        return out
    }

    /** Equipment items of the given type ids. */
    suspend fun equipment(
        typeIds: List<Int>,
        onProgress: (loaded: Int, total: Int) -> Unit,
    ): List<ItemDto> {
        if (typeIds.isEmpty()) return emptyList()
        return readAll(
            "items",
            ItemDto.serializer(),
            filter = typeIds.joinToString(separator = "&") { "typeId[\$in][]=$it" },
            onProgress = onProgress,
        )
    }

    /** Resource items of the given type ids. */
    suspend fun resources(
        typeIds: List<Int>,
        onProgress: (loaded: Int, total: Int) -> Unit,
    ): List<ResourceDto> {
        if (typeIds.isEmpty()) return emptyList()
        return readAll(
            "items",
            ResourceDto.serializer(),
            filter = typeIds.joinToString(separator = "&") { "typeId[\$in][]=$it" },
            onProgress = onProgress,
        )
    }

    /** Items of the given type ids, read with their appearance data. */
    suspend fun appearance(
        typeIds: List<Int>,
        onProgress: (loaded: Int, total: Int) -> Unit,
    ): List<AppearanceDto> {
        if (typeIds.isEmpty()) return emptyList()
        return readAll(
            "items",
            AppearanceDto.serializer(),
            filter = typeIds.joinToString(separator = "&") { "typeId[\$in][]=$it" },
            onProgress = onProgress,
        )
    }

    /** Every crafting recipe. */
    internal suspend fun recipes(onProgress: (loaded: Int, total: Int) -> Unit): List<RecipeDto> =
        readAll("recipes", RecipeDto.serializer(), onProgress = onProgress)

    /** Every craftsman job. */
    suspend fun jobs(): List<JobDto> = readAll("jobs", JobDto.serializer())

    /** Items resolved by db id, fetched in batches. */
    suspend fun craftResources(
        itemIds: List<Int>,
        onProgress: (loaded: Int, total: Int) -> Unit,
    ): List<CraftResourceDto> {
        if (itemIds.isEmpty()) return emptyList()
        val out = mutableListOf<CraftResourceDto>()
        for (batch in itemIds.chunked(PAGE_SIZE)) {
            out += readAll(
                "items",
                CraftResourceDto.serializer(),
                filter = batch.joinToString(separator = "&") { "id[\$in][]=$it" },
            )
            onProgress(out.size, itemIds.size)
        }
        return out
    }

    /**
     * Walks a collection endpoint page by page until every announced [PageDto.total] row is gathered.
     *
     * An empty page ends the walk; if fewer rows than announced were gathered by then, the walk throws
     * rather than handing back a partial collection.
     */
    private suspend fun <T> readAll(
        path: String,
        entrySerializer: KSerializer<T>,
        filter: String = "",
        onProgress: (loaded: Int, total: Int) -> Unit = { _, _ -> },
    ): List<T> {
        val pageSerializer = PageDto.serializer(entrySerializer)
        val out = mutableListOf<T>()
        var skip = 0
        // Starting at Int.MAX_VALUE makes the loop fetch the first page before any total is known.
        // The first response then replaces it with the real count. With a total of 120, pages are
        // read at skips 0, 50 and 100, and the loop stops at 150.
        var total = Int.MAX_VALUE
        while (skip < total) {
            val query = buildString {
                append(baseUrl).append('/').append(path)
                // The escaped dollar signs are literal `$limit` and `$skip` query keys, not Kotlin
                // string templates.
                append("?\$limit=").append(PAGE_SIZE)
                append("&\$skip=").append(skip)
                if (filter.isNotEmpty()) append('&').append(filter)
            }
            // A body that does not match the page envelope fails here with a serialization
            // exception rather than an IOException.
            val page = json.decodeFromString(pageSerializer, get(query))
            total = page.total
            out += page.data
            // Progress uses the total announced by the latest page, so the denominator can change
            // between calls.
            onProgress(out.size, total)
            // An empty page stops the walk even while skip is still below total. Without this, a
            // shrinking collection would keep requesting empty pages until skip passed the stale
            // total.
            if (page.data.isEmpty()) break
            skip += PAGE_SIZE
        }
        // A total of 0 arrives with an empty first page and returns an empty list without
        // throwing. Only an early empty page with rows still owed ends in an exception.
        if (out.size < total) {
            throw IOException("The upstream database announced $total entries for $path but the walk stopped at ${out.size}")
        }
        return out
    }

    /** Sends one GET and returns its body, failing on any non-2xx status. */
    private suspend fun get(url: String): String {
        val request = HttpRequest.newBuilder(URI.create(url))
            .header("Accept", "application/json")
            .header("User-Agent", "dostuff/1.0 (personal encyclopedia; cached locally after the first read)")
            .timeout(REQUEST_TIMEOUT)
            .GET()
            .build()
        val response = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        // With Redirect.NORMAL, an HTTPS-to-HTTP redirect is not followed, so such a 3xx lands
        // here as a failure.
        if (response.statusCode() !in SUCCESS_STATUSES) {
            throw IOException("The upstream database answered ${response.statusCode()} for $url")
        }
        return response.body()
    }

    companion object {
        /** Used when [BASE_URL_PROPERTY] is unset or blank. */
        const val DEFAULT_BASE_URL: String = "https://api.dofusdb.fr"

        /** System property that overrides [DEFAULT_BASE_URL]; read on each call of [configuredBaseUrl]. */
        const val BASE_URL_PROPERTY: String = "dostuff.gamedata.url"

        /**
         * Resolves the API endpoint: the system property wins, the built-in default applies
         * otherwise. Blank values are treated as absent.
         */
        fun configuredBaseUrl(): String = System.getProperty(BASE_URL_PROPERTY)
            ?.trim()
            ?.trimEnd('/')
            ?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_BASE_URL

        /**
         * This one value sets both the `$limit` page size and the id batch size.
         */
        private const val PAGE_SIZE = 50

        private val SUCCESS_STATUSES = 200..299

        /**
         * When no response arrives in time, the client raises HttpTimeoutException, which is an
         * IOException like the other failures here.
         */
        private val REQUEST_TIMEOUT: Duration = Duration.ofSeconds(30)

        private val CONNECT_TIMEOUT: Duration = Duration.ofSeconds(15)

        /** Default client with a connect timeout that follows normal redirects. */
        private fun defaultHttpClient(): HttpClient =
            HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL)
                .build()

        /** Tolerant of fields this client does not model. */
        private fun defaultJson(): Json = Json { ignoreUnknownKeys = true }
    }
}
