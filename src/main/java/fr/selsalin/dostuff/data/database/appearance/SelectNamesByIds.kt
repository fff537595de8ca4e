/*
 * Pairs an id with its French name; equality compares both fields.
 */
package fr.selsalin.dostuff.data.database.appearance

data class SelectNamesByIds(
	val id: Long,
	val nameFr: String,
)
