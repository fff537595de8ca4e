package fr.selsalin.dostuff.domain.model

/**
 * A category of equipment, with the number of items it holds.
 */
data class AppearanceType(
    val id: Int,
    val name: String,
    val itemCount: Int,
)
