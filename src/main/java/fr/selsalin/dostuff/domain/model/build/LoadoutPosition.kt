/*
 * Identifies a position within an equipment slot and round-trips it through a "NAME#index" string
 * key.
 */
package fr.selsalin.dostuff.domain.model.build

import fr.selsalin.dostuff.domain.model.EquipmentSlot

data class LoadoutPosition(val slot: EquipmentSlot, val index: Int) {

    val key: String get() = "${slot.name}#$index"

    companion object {

        fun parse(key: String): LoadoutPosition? {
            val separator = key.lastIndexOf('#')
            // A missing '#' or one at the start leaves no slot name, so the key is rejected.
            if (separator <= 0) return null
            val slot = EquipmentSlot.entries.firstOrNull { it.name == key.take(separator) } ?: return null
            val index = key.drop(separator + 1).toIntOrNull() ?: return null
            return if (index in 0 until slot.capacity) LoadoutPosition(slot, index) else null
        }
    }
}
