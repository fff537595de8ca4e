/*
 * Holds one item's price data for a server. Every field except serverId, itemId and updatedAt may
 * be null.
 */
package fr.selsalin.dostuff.data.database

public data class ItemPrice(
  private val serverId: Long,
  public val itemId: Long,
  public val name: String?,
  public val averagePrice: Long?,
  public val averageAt: Long?,
  public val lot1: Long?,
  public val lot10: Long?,
  public val lot100: Long?,
  public val lot1000: Long?,
  public val listingAt: Long?,
  public val updatedAt: Long,
)
