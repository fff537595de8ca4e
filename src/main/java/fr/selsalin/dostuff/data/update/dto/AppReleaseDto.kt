/*
 * Serializable release record; only version is required, and JSON without notes, published or
 * assets keys still decodes using these defaults.
 */
package fr.selsalin.dostuff.data.update.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppReleaseDto(
    val version: String,
    val notes: String = "",
    val published: Boolean = true,
    val assets: List<AppAssetDto> = emptyList(),
)
