/*
 * Looks up each pet item's progression by item id; empty holds none.
 */
package fr.selsalin.dostuff.domain.model.build

data class PetProgressions(val byItem: Map<Int, PetProgression>) {

    operator fun get(itemId: Int): PetProgression? = byItem[itemId]

    companion object {
        val empty = PetProgressions(emptyMap())
    }
}
