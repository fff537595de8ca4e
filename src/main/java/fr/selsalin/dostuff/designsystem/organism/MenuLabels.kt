package fr.selsalin.dostuff.designsystem.organism

/** Libellé visible de chaque intention. */
internal data class MenuLabels(
    val remove: String?,
    val forge: String?,
    val set: String?,
    val transcend: String?,
    val untranscend: String?,
)
