/*
 * Holds the single sync record's schema version, completion time and item count.
 */
package fr.selsalin.dostuff.data.database

public data class SyncState(
  private val id: Long,
  private val schemaVersion: Long,
  public val completedAt: Long,
  public val itemCount: Long,
)
