/*
 * Value holder pairing a slot and typeNameFr with an itemCount.
 */
package fr.selsalin.dostuff.data.database.item

data class CountByType(
    val slot: String,
    val typeNameFr: String,
    val itemCount: Long,
)
