/*
 * Collects a plan's status, segments and totals with its ingredients, trips and capture
 * suggestions; the kamas and resale totals may be null.
 */
package fr.selsalin.dostuff.domain.model.jobxp

data class LevelingPlan(
    val status: PlanStatus,
    val segments: List<PlanSegment>,
    val totalExperience: Long,
    val totalCrafts: Long,
    val totalKamas: Long?,
    val totalResale: Long?,
    val ingredients: List<PlanIngredient>,
    val trips: List<PlanTrip>,
    val captureSuggestions: List<CaptureSuggestion>,
    val cappedItemIds: List<Int> = emptyList(),
)
