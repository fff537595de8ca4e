/*
 * Holds one itemType row: two Long ids and two strings.
 */
package fr.selsalin.dostuff.data.database

data class ItemType(
  val id: Long,
  private val superTypeId: Long,
  val rawZone: String,
  private val nameFr: String,
)
