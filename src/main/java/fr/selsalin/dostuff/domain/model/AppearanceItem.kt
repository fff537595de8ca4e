package fr.selsalin.dostuff.domain.model

/**
 * A single equipment piece with its type, level and icon.
 */
data class AppearanceItem(
    val id: Int,
    val name: String,
    val description: String,
    val typeId: Int,
    val typeName: String,
    val level: Int,
    val iconId: Int,
)
