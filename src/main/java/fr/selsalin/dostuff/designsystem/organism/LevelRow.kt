package fr.selsalin.dostuff.designsystem.organism

/**
 * Une ligne déjà mise en forme : le libellé, la valeur et la référence.
 */
data class LevelRow(
    val label: String,
    val value: String,
    val reference: String,
)
