package fr.selsalin.dostuff.designsystem.organism

/**
 * Une plage déclarée (min–max) dans une [ReportReading]. [formattedValue]
 * est déjà mise en forme pour l'affichage. [minimum] / [maximum] sont les
 * bornes de la plage.
 */
data class ReportRange(
    val label: String,
    val formattedValue: String,
    val minimum: Int,
    val maximum: Int,
    val isCritical: Boolean = false,
)
