/*
 * Pairs a type id and its French name with an item count.
 */
package fr.selsalin.dostuff.data.database.appearance

data class CountByType(
	val typeId: Long,
	val typeNameFr: String,
	val itemCount: Long,
)
