/*
 * Serializable record of game-data sync state: schema version, synchronized version, and the last
 * check's version and epoch-millisecond time.
 */
package fr.selsalin.dostuff.data.gamedata.dto

import kotlinx.serialization.Serializable

@Serializable
data class GameDataDocumentDto(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val synchronizedVersion: String? = null,
    val lastCheckVersion: String? = null,
    val lastCheckAtEpochMilli: Long? = null,
) {
    companion object {
        /**
         * Default value for schemaVersion when none is given.
         */
        const val CURRENT_SCHEMA_VERSION = 1
    }
}
