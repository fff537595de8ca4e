package fr.selsalin.dostuff.domain.model.build

/**
 * One rung of a point-cost ladder: starting at [from], one increase costs
 * [pointsPerUnit] points.
 */
data class CostTier(
    val from: Int,
    val pointsPerUnit: Int,
)
