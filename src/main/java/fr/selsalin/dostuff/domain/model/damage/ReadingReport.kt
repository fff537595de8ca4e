package fr.selsalin.dostuff.domain.model.damage

/**
 * A later reading's two cells.
 *
 * @property label The reading's display label.
 * @property normal The normal hit's outcome.
 * @property critical The critical hit's outcome (`null` when that column has no
 *   critical outcome).
 */
data class ReadingReport(
    val label: String,
    val normal: DamageOutcome,
    val critical: DamageOutcome?,
)
