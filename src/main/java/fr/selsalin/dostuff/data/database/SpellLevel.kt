/*
 * Holds one spell level row, keyed by spellId and grade, with its casting cost, range, cast limits
 * and casting conditions. Every field is a non-null Long.
 */
package fr.selsalin.dostuff.data.database

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class SpellLevel(
  public val spellId: Long,
  public val grade: Long,
  public val minPlayerLevel: Long,
  public val apCost: Long,
  public val minRange: Long,
  public val maxRange: Long,
  public val rangeCanBeBoosted: Long,
  public val criticalRate: Long,
  public val maxCastPerTurn: Long,
  public val maxCastPerTarget: Long,
  public val castInLine: Long,
  public val castInDiagonal: Long,
  public val castTestLos: Long,
  public val needFreeTrapCell: Long,
)
