/*
 * Pairs a characteristic id with its item count as an immutable value.
 */
package fr.selsalin.dostuff.data.database

public data class CountItemsPerCharacteristic(
  public val characteristicId: Long,
  public val itemCount: Long,
)
