/*
 * Value holder pairing an id with its nameFr; equality compares both.
 */
package fr.selsalin.dostuff.data.database.item

data class SelectNamesByIds(
    val id: Long,
    val nameFr: String,
)
