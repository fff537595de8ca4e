package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/** Une famille d'objets du groupe « Afficher » : son identifiant et son libellé. */
@Immutable
data class FamilyOption(
    val id: String,
    val label: String,
)
