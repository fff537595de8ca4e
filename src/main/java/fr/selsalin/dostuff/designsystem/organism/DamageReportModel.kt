package fr.selsalin.dostuff.designsystem.organism

import kotlin.ranges.coerceAtLeast

/**
 * Un DAMAGE REPORT : chiffres bruts, plages posées sur une échelle commune,
 * décomposition, lignes une à une et callouts. Donnée brute pure : le câblage
 * app traduit chaque intitulé.
 */
data class DamageReportModel(
    val title: String,
    /** Identifiant technique de l'objet source. */
    val technical: String,
    val iconId: Int,
    val headline: String,
    val headlineUnit: String = "",
    /** Null si absente. */
    val reservation: String? = null,
    val metrics: List<ReportMetric> = emptyList(),
    val rangesTitle: String = "",
    val rangesHint: String = "",
    val readings: List<ReportReading> = emptyList(),
    val breakdownTitle: String = "",
    val breakdown: List<ReportBreakdown> = emptyList(),
    val linesTitle: String = "",
    val linesHint: String = "",
    val lines: List<ReportLine> = emptyList(),
    val callouts: List<ReportCallout> = emptyList(),
) {
    /** Borne commune de l'échelle : le plus haut `max` du rapport, avec un plancher. */
    val scaleMax: Int
        get() {
            // Takes the highest maximum across every range of every reading, or 0 when there are
            // none.
            val readingMax = readings.flatMap { it.ranges }.maxOfOrNull { it.maximum } ?: 0
            val breakdownMax = breakdown.maxOfOrNull { it.maximum } ?: 0
            // Floor of 1: empty lists or all maxima at 0 or below still give a scale of 1.
            // Otherwise the larger side wins, e.g. readings 120 and breakdown 80 give 120.
            return maxOf(readingMax, breakdownMax).coerceAtLeast(1)
        }
}
