package fr.selsalin.dostuff.data.optimize.export.dto

import kotlinx.serialization.Serializable

/**
 * The wire shape of a Search export: the search setup plus, optionally,
 * the result fields of a solved search.
 */
@Serializable
internal data class SearchExportDto(
    val version: Int = CURRENT_VERSION,
    val exportedAt: Long = 0,
    val objective: List<ObjectiveLineDto> = emptyList(),
    val strategy: String = "",
    val minimums: Map<Int, Int> = emptyMap(),
    val substitutions: List<String> = emptyList(),
    val level: Int = 1,
    val breedId: Int = 0,
    val female: Boolean = false,
    val scrolled: Map<Int, Int> = emptyMap(),
    val allocationMode: String = "",
    val allocated: Map<Int, Int> = emptyMap(),
    val assumeExternalSatisfied: Boolean = true,
    val forgeEnabled: Boolean = false,
    val forgeMaximumWeight: Int = 101,
    val damage: DamageObjectiveDto? = null,
    val attacks: List<DamageObjectiveDto> = emptyList(),
    val forgeTieBreak: String = "",
    val forgeWeighting: String = "",
    val transcendenceEnabled: Boolean = false,
    val excludedItemIds: List<Int> = emptyList(),
    val pinned: Map<String, Int> = emptyMap(),
    /** Result fields; a null value means no result is included. */
    val objectiveValue: Long? = null,
    val isProven: Boolean = false,
    val solveMillis: Long = 0,
    val candidateCount: Int = 0,
) {
    /**
     * The version default reads CURRENT_VERSION, so a freshly built DTO and decoded input with no
     * version field both carry 2. Raising this constant also relabels such input. Members of this
     * companion are not part of the serialized shape.
     */
    companion object {
        /** Format version written into new exports. */
        const val CURRENT_VERSION = 2
    }
}
