package fr.selsalin.dostuff.designsystem.organism

/**
 * Une lecture d'une cellule numérique de rapport : une ou plusieurs
 * [ranges] déclarées, un [label] optionnel et un [gap] optionnel.
 */
data class ReportReading(
    val ranges: List<ReportRange>,
    val label: String? = null,
    val gap: String? = null,
)
