/*
 * Describes one captured job entry, and since no field has a default, decoding fails when any key
 * is missing.
 */
package fr.selsalin.dostuff.data.prices.capture.dto

import kotlinx.serialization.Serializable

@Serializable
data class CapturedJobDto(
    val jobId: Int,
    val level: Int,
    val experience: Long,
)
