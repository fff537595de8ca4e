/*
 * Builds the encyclopedia facets from two aggregate queries: per-slot type counts, kept only for
 * slots with more than one type, and item counts per characteristic id.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.domain.model.EncyclopediaFacets
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.SlotType

/** Charge les facettes de l'encyclopédie depuis la base de [EncyclopediaRepositoryImpl]. */
class EncyclopediaFacetsLoader(private val repository: EncyclopediaRepositoryImpl) {
    suspend operator fun invoke(): EncyclopediaFacets {
        // A slot text that is not an EquipmentSlot constant name makes valueOf throw, so
        // runCatching yields null and mapNotNull drops that row.
        val slots = repository.database.itemQueries
            .countByType().executeAsList()
            .mapNotNull { row ->
                val slot = runCatching { EquipmentSlot.valueOf(row.slot) }.getOrNull()
                slot?.let { SlotType(it, row.typeNameFr, row.itemCount.toInt()) }
            }
        // Seuls les emplacements ayant plusieurs types sont conservés
        val types = slots.groupBy { it.slot }.filterValues { it.size > 1 }.values.flatten()
        // Keyed by characteristic id; if an id repeats, associate keeps the last row's count.
        val counts = repository.database.itemEffectQueries
            .countItemsPerCharacteristic().executeAsList()
            .associate { it.characteristicId.toInt() to it.itemCount.toInt() }
        return EncyclopediaFacets(types, counts)
    }
}
