package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * L'échelle de bonus d'une panoplie : les nombres de pièces et, pour
 * chaque stat, une ligne de valeurs.
 */
@Immutable
data class SetLadder(
    /** Nom de la panoplie. */
    val name: String,
    /** Nombres de pièces de l'échelle. */
    val pieceCounts: List<Int>,
    val rows: List<SetBonusRow>,
    /** Icônes des pièces de la panoplie. */
    val memberIcons: List<ByteArray?>,
)
