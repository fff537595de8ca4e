package fr.selsalin.dostuff.designsystem.organism

/** Une tuile de métrique du rapport : libellé, valeur, et si la valeur est inconnue. */
data class ReportMetric(
    val label: String,
    val value: String,
    val isUnknown: Boolean = false,
)
