/*
 * Immutable value for one craft job: id, nameFr and icon id.
 */
package fr.selsalin.dostuff.data.database

public data class CraftJob(
  public val id: Long,
  public val nameFr: String,
  public val iconId: Long,
)
