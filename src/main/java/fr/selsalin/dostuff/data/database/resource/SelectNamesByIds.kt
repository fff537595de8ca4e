/*
 * Same id and nameFr pairing as the item package, kept under resource.
 */
package fr.selsalin.dostuff.data.database.resource

data class SelectNamesByIds(
    val id: Long,
    val nameFr: String,
)
