/*
 * Serializable holder of per-key minimum and maximum longs plus known structural tags.
 */
package fr.selsalin.dostuff.data.optimize

import kotlinx.serialization.Serializable

@Serializable
data class KnownFeatureEnvelope(
    val minimums: Map<String, Long>,
    val maximums: Map<String, Long>,
    val knownStructuralTags: Set<String>,
)
