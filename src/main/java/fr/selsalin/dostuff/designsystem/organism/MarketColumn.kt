package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.ui.unit.Dp

/**
 * Une colonne de la table, avec son libellé, sa largeur minimale et son info-bulle.
 */
data class MarketColumn(
    val label: String,
    val minimumWidth: Dp,
    val numeric: Boolean = false,
    val hint: String = label,
)
