package fr.selsalin.dostuff.domain.model.damage

/**
 * One reading of a source.
 *
 * @property label The reading's label.
 * @property lines The reading's normal effect lines.
 * @property criticalLines The reading's critical lines, or `null` when it has none.
 */
data class SourceReading(
    val label: String,
    val lines: List<DamageLine>,
    val criticalLines: List<DamageLine>? = null,
)
