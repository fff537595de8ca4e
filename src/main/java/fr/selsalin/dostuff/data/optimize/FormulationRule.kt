/*
 * Serializable rule linking a formulation id to required and forbidden tags and per-feature
 * bounds, with validation checked on construction.
 */
package fr.selsalin.dostuff.data.optimize

import kotlinx.serialization.Serializable

@Serializable
data class FormulationRule(
    val id: String,
    val formulationId: String,
    val requiredTags: Set<String> = emptySet(),
    val forbiddenTags: Set<String> = emptySet(),
    val minimumFeatures: Map<String, Long> = emptyMap(),
    val maximumFeatures: Map<String, Long> = emptyMap(),
    val validationSampleCount: Int,
    val confidencePermille: Int,
) {
    /**
     * Construction throws on a non-positive sample count or on a confidence outside 0..1000.
     */
    init {
        require(validationSampleCount > 0)
        require(confidencePermille in 0..1000)
        CpSatFormulations.require(formulationId)
    }
}
