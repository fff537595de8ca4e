/*
 * Holds one spell row: its breed, type, variant rank, display order, icon, French name and
 * description.
 */
package fr.selsalin.dostuff.data.database

data class Spell(
  public val id: Long,
  public val breedId: Long,
  public val typeId: Long,
  public val variantId: Long,
  public val variantRank: Long,
  public val displayOrder: Long,
  public val iconId: Long,
  public val nameFr: String,
  private val nameEn: String,
  public val descriptionFr: String,
)
