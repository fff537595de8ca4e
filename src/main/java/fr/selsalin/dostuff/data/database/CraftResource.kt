/*
 * Immutable value holding a craft resource's id, nameFr, icon id and level.
 */
package fr.selsalin.dostuff.data.database

public data class CraftResource(
  public val id: Long,
  public val nameFr: String,
  public val iconId: Long,
  public val level: Long,
)
