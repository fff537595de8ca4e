/*
 * Serializable description of one downloadable release file per platform and kind, with its size
 * and SHA-256 digest.
 */
package fr.selsalin.dostuff.data.update.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppAssetDto(
    val platform: String,
    val kind: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val downloadUrl: String,
)
