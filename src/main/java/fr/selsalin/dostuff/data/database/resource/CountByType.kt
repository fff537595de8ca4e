/*
 * Value holder keyed by a numeric typeId rather than a slot string.
 */
package fr.selsalin.dostuff.data.database.resource

data class CountByType(
    val typeId: Long,
    val typeNameFr: String,
    val itemCount: Long,
)
