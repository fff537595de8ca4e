/*
 * Immutable value holding an item's ids, type name, icon id, level, names, slug and description.
 */
package fr.selsalin.dostuff.data.database

public data class AppearanceItem(
  public val id: Long,
  public val typeId: Long,
  public val typeNameFr: String,
  public val iconId: Long,
  public val level: Long,
  public val nameFr: String,
  public val nameEn: String,
  public val slugFr: String,
  public val descriptionFr: String,
)
