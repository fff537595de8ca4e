/*
 * Immutable value for one characteristic row, built by CharacteristicQueries.selectAll through its
 * constructor reference.
 */
package fr.selsalin.dostuff.data.database

public data class Characteristic(
  public val id: Long,
  public val keyword: String,
  public val asset: String,
  public val categoryId: Long,
  public val displayOrder: Long,
  public val visible: Long,
  public val nameFr: String,
  public val nameEn: String,
)
