package fr.selsalin.dostuff.domain.model.build

import androidx.compose.runtime.internal.StabilityInferred

/**
 * The flat data of a DofusBook build.
 */
@StabilityInferred(parameters = 1)
data class DofusBookPayload(
    val level: Int,
    /** One value per [DofusBookLink.STATISTICS] entry. */
    val totals: List<Int>,
    /** Six point values. */
    val points: List<Int>,
    val flags: Int,
    /** One list per [DofusBookLink.GROUPS] entry. */
    val groups: List<List<Int>>,
) {
    /**
     * Construction throws IllegalArgumentException on any size mismatch, so every payload holds
     * exactly these counts and readers can index them directly.
     */
    init {
        require(totals.size == DofusBookLink.STATISTICS.size) {
            "DofusBook reads ${DofusBookLink.STATISTICS.size} totals"
        }
        require(points.size == 6) { "DofusBook reads 6 point values" }
        require(groups.size == DofusBookLink.GROUPS.size) {
            "DofusBook reads ${DofusBookLink.GROUPS.size} slot groups"
        }
    }
}
