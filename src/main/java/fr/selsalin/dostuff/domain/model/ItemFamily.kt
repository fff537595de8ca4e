package fr.selsalin.dostuff.domain.model

/** Familles d'objets. */
enum class ItemFamily { EQUIPMENT, RESOURCE, APPEARANCE }
