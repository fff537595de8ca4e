/*
 * Holds one resource row with its type, icon, level, French name and description.
 */
package fr.selsalin.dostuff.data.database

data class Resource(
  public val id: Long,
  public val typeId: Long,
  public val typeNameFr: String,
  public val iconId: Long,
  public val level: Long,
  public val nameFr: String,
  private val nameEn: String,
  private val slugFr: String,
  public val descriptionFr: String,
)
