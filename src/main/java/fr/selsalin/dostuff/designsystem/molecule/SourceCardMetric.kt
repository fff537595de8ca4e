package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.runtime.Immutable

/**
 * Ligne d'une stat embarquée dans une [SourceCard]. [isUnknown] marque une valeur encore inconnue.
 */
@Immutable
data class SourceCardMetric(
  val label: String,
  val value: String,
  val isUnknown: Boolean = false,
)
