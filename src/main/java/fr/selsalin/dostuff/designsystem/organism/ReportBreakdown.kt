package fr.selsalin.dostuff.designsystem.organism

/**
 * One element of a report breakdown with its range and formatted value.
 */
data class ReportBreakdown(
    val elementId: Int,
    val label: String,
    val minimum: Int,
    val maximum: Int,
    val formattedValue: String,
)
