/*
 * Describes, for kotlinx.serialization, one third-party license notice and a versioned index that
 * lists them.
 */
package fr.selsalin.dostuff.data.license.dto

import kotlinx.serialization.Serializable

/**
 * Serialized shape for one third-party notice.
 */
@Serializable
data class LicenseNoticeDto(
    val id: String,
    val name: String,
    val version: String,
    val spdxIdentifier: String,
    val homepage: String = "",
    val file: String,
) {
    /**
     * When a key is missing, decoding falls back to schema version 1 or an empty notice list.
     */
    @Serializable
    data class Index(
        val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
        val notices: List<LicenseNoticeDto> = emptyList(),
    ) {
        companion object {
            const val CURRENT_SCHEMA_VERSION = 1
        }
    }
}
