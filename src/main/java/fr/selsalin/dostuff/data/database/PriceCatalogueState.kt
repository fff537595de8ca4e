/*
 * Holds a server's price catalogue version, item count and sync time.
 */
package fr.selsalin.dostuff.data.database

data class PriceCatalogueState(
  private val serverId: Long,
  val version: String,
  val itemCount: Long,
  val syncedAt: Long,
)
