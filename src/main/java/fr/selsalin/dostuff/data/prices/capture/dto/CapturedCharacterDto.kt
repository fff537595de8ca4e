/*
 * Describes a captured character for kotlinx serialization, and since every field defaults to
 * null, decoding accepts input with any key missing.
 */
package fr.selsalin.dostuff.data.prices.capture.dto

import kotlinx.serialization.Serializable

@Serializable
data class CapturedCharacterDto(
    val jobs: List<CapturedJobDto>? = null,
    val podsCurrent: Int? = null,
    val podsMax: Int? = null,
)
