/*
 * Finds one equipment item by its id in the repository's item list.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.domain.model.EquipmentItem

/** Cherche un équipement par identifiant dans [EncyclopediaRepositoryImpl]. */
class EquipmentItemFinder(
    private val repository: EncyclopediaRepositoryImpl,
    private val id: Int
) {
    /**
     * Scans the list in order; null when no id matches.
     */
    suspend operator fun invoke(): EquipmentItem? = repository.items().firstOrNull { it.id == id }
}
