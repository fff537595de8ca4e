/*
 * Pairs a set id with one icon id for each selected row.
 */
package fr.selsalin.dostuff.data.database

data class SelectAllMemberIcons(
  public val setId: Long,
  public val iconId: Long,
)
