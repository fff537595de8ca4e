package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * Une ligne du tableau de bonus : UNE stat, et sa valeur pour chaque
 * nombre de pièces. Les valeurs sont des [String] déjà mises en forme.
 */
@Immutable
data class SetBonusRow(
    val label: String,
    val iconBytes: ByteArray?,
    val valuesByPieceCount: Map<Int, String>,
)
