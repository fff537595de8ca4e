package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * Une caractéristique affichée dans la grille du détail (icône + valeur +
 * libellé).
 *
 * - [isPenalty] marque la ligne comme malus.
 * - Si [showsRemoval] est vrai, la valeur d'origine et [forgedValue] sont
 *   affichées ensemble.
 * - [isExotic] change la couleur de la valeur ; [trailingIconBytes] est une
 *   icône optionnelle affichée en fin de ligne.
 */
@Immutable
data class DetailStat(
    val value: String,
    val label: String,
    val iconBytes: ByteArray?,
    val isPenalty: Boolean = false,
    val showsRemoval: Boolean = false,
    val forgedValue: String? = null,
    val isExotic: Boolean = false,
    val trailingIconBytes: ByteArray? = null,
)
