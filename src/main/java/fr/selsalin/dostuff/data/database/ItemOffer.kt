/*
 * Holds one itemOffer row; serverId, itemId and listingId are private.
 */
package fr.selsalin.dostuff.data.database

public data class ItemOffer(
  private val serverId: Long,
  private val itemId: Long,
  private val listingId: Long,
  public val unitPrice: Long,
  public val stats: String,
  public val updatedAt: Long,
)
