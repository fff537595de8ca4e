/*
 * One resource item, carrying both its type's id and its name.
 */
package fr.selsalin.dostuff.domain.model

public data class ResourceItem(
    val id: Int,
    val name: String,
    val description: String,
    val typeId: Int,
    val typeName: String,
    val level: Int,
    val iconId: Int,
)
