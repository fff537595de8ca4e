/*
 * Serves JSON from the given collections on a loopback port that the system picks, and starts the
 * server before returning it; the caller stops it. Requests to /version get the JSON string "2.0".
 * Any other path names a collection: its rows are parsed, narrowed by the `[$in][]` filters of the
 * query, and cut by `$skip` and `$limit` into a page that also carries the filtered total.
 */
package fr.selsalin.dostuff

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.net.URLDecoder

/** A game-data API on the loopback that pages its collections, honours the `[$in][]` filters and tells a version. */
fun gameDataServer(collections: Map<String, List<String>>): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // The JDK server sends each request to the longest matching context, so /version is answered
    // here and every other path falls to "/".
    createContext("/version") { exchange ->
        val body = "\"2.0\"".encodeToByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    createContext("/") { exchange ->
        val parameters = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .map { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to it.substringAfter('=') }
        // Keys are URL-decoded but values are kept raw, and the field is the key up to its first
        // bracket: `typeId[$in][]=16&typeId[$in][]=9` becomes typeId to [16, 9]. A row must match
        // every filter, so a query with no filters keeps all rows.
        val filters = parameters.filter { it.first.endsWith("[\$in][]") }.groupBy({ it.first.substringBefore('[') }, { it.second })
        // The map is read on each request, so a caller that changes a mutable map between requests
        // sees the new rows. An unknown path gives no rows, and a row without the filtered field
        // never matches.
        val rows = collections[exchange.requestURI.path.removePrefix("/")].orEmpty().map { Json.parseToJsonElement(it) as JsonObject }
            .filter { row -> filters.all { (field, values) -> row[field]?.jsonPrimitive?.content in values } }
        // Every page request must carry both `$skip` and `$limit`; without them `first` throws.
        val skip = parameters.first { it.first == "\$skip" }.second.toInt()
        val limit = parameters.first { it.first == "\$limit" }.second.toInt()
        // `total` counts the filtered rows before paging. With 60 rows, skip 50 and limit 50 give
        // 10 rows in `data` and a total of 60.
        val page = JsonObject(mapOf("total" to JsonPrimitive(rows.size), "data" to JsonArray(rows.drop(skip).take(limit))))
        val body = page.toString().encodeToByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    start()
}

/** Two hats (strength and wisdom), a ring, a resource, an appearance item and a recipe: what a sync needs to fill a catalogue. */
val smallCatalogue: Map<String, List<String>> = mapOf(
    "characteristics" to listOf("""{"id":10,"keyword":"strength"}""", """{"id":12,"keyword":"wisdom"}"""),
    "item-types" to listOf("""{"id":16,"superTypeId":10,"name":{"fr":"Chapeau"}}""", """{"id":9,"superTypeId":3,"name":{"fr":"Anneau"}}""",
        """{"id":48,"superTypeId":9,"name":{"fr":"Minerai"}}""", """{"id":113,"superTypeId":22,"name":{"fr":"Apparat"}}""",
    ),
    "items" to listOf(
        """{"id":1,"typeId":16,"level":50,"name":{"fr":"Coiffe de force"},"effects":[{"from":40,"characteristic":10,"effectId":118,"category":1}]}""",
        """{"id":2,"typeId":16,"level":60,"name":{"fr":"Coiffe de sagesse"},"effects":[{"from":25,"characteristic":12,"effectId":124,"category":1}]}""",
        """{"id":3,"typeId":9,"level":40,"name":{"fr":"Anneau de force"},"effects":[{"from":15,"characteristic":10,"effectId":118,"category":1}]}""",
        """{"id":300,"typeId":48,"level":5,"name":{"fr":"Fer"}}""", """{"id":400,"typeId":113,"name":{"fr":"Cape d'apparat"}}""",
    ),
    "recipes" to listOf("""{"resultId":1,"resultLevel":50,"jobId":24,"ingredientIds":[300],"quantities":[2]}"""),
    "jobs" to listOf("""{"id":24,"name":{"fr":"Forgeron"}}"""),
)
