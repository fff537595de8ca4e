/*
 * Holds one set row: its id, level, and French and English names.
 */
package fr.selsalin.dostuff.data.database

data class ItemSet (
    val id: Long,
    val level: Long,
    val nameFr: String,
    val nameEn: String,
)
