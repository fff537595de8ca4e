/*
 * Shared JSON settings: indented output, unknown keys skipped, defaults written.
 */
package fr.selsalin.dostuff.data.storage

import kotlinx.serialization.json.Json

object AppJson {
    val format = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
