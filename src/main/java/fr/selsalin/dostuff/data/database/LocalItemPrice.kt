/*
 * One cached item price row per server. Every field after itemId except updatedAt may be null.
 */
package fr.selsalin.dostuff.data.database

data class LocalItemPrice(
  private val serverId: Long,
  val itemId: Long,
  val name: String?,
  val averagePrice: Long?,
  val averageAt: Long?,
  val lot1: Long?,
  val lot10: Long?,
  val lot100: Long?,
  val lot1000: Long?,
  val listingAt: Long?,
  val updatedAt: Long,
)
