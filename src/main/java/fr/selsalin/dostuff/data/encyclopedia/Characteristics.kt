/*
 * Lists characteristics, optionally narrowed to those that at least one item's effects refer to.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.domain.model.Characteristic

internal suspend fun EncyclopediaRepositoryImpl.characteristicsList(carriedOnly: Boolean): List<Characteristic> {
    // Negative ids are dropped whether or not the list is narrowed.
    val all = allCharacteristics().filter { it.id >= 0 }
    if (!carriedOnly) return all
    // Collects referenced ids into a set for quick lookup.
    val carried = items().flatMap { it.effects }.mapTo(mutableSetOf()) { it.characteristicId }
    return all.filter { it.id in carried }
}
