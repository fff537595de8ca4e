package fr.selsalin.dostuff.domain.model

/**
 * Facettes de l'encyclopédie pour alimenter ses filtres : types d'emplacement présents et nombre
 * d'objets par caractéristique.
 */
data class EncyclopediaFacets(
    val slotTypes: List<SlotType>,
    val itemsPerCharacteristic: Map<Int, Int>,
)
