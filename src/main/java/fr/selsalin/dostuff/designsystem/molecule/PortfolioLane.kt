package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.runtime.Immutable

/**
 * Une ligne du portefeuille : un nom, un niveau de maîtrise, et une annotation optionnelle.
 */
@Immutable
data class PortfolioLane(
    val name: String,
    val ratio: Float,
    val note: String?,
    /** Texte atténué + jauge `outline` au lieu de `accent`. */
    val isDone: Boolean,
)
