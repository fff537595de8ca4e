/*
 * Holds one effect template row as an immutable value: its characteristic id and operator,
 * inPercent, icon reference, and French and English descriptions.
 */
package fr.selsalin.dostuff.data.database

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class EffectTemplate(
  public val id: Long,
  public val characteristicId: Long,
  public val characteristicOperator: String,
  public val inPercent: Long,
  public val iconReference: Long,
  public val descriptionFr: String,
  public val descriptionEn: String,
)
