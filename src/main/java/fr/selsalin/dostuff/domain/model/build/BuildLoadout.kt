package fr.selsalin.dostuff.domain.model.build

import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot

/**
 * A full build: the equipment positions of every slot.
 */
data class BuildLoadout(
    private val items: Map<EquipmentSlot, List<EquipmentItem?>> = emptyMap(),
) {

    /**
     * Every item currently worn, whichever slot it occupies, duplicates
     * included.
     */
    val equipped: List<EquipmentItem> get() = EquipmentSlot.entries.flatMap { slot ->
        positionsOf(slot).filterNotNull()
    }

    /** Every occupied position paired with its item, in canonical slot order. */
    val occupied: List<Pair<LoadoutPosition, EquipmentItem>> get() = EquipmentSlot.entries.flatMap { slot ->
        positionsOf(slot).mapIndexedNotNull { index, item ->
            item?.let { LoadoutPosition(slot, index) to it }
        }
    }

    /** The positions a [slot] holds — always exactly [EquipmentSlot.capacity] of them, null where empty. */
    fun positionsOf(slot: EquipmentSlot): List<EquipmentItem?> {
        // Stored lists are normalized to capacity: missing entries become null and any beyond
        // capacity are dropped. For example, capacity 2 with stored [a] gives [a, null].
        val stored = items[slot].orEmpty()
        return List(slot.capacity) { index -> stored.getOrNull(index) }
    }

    /** The first unoccupied position in [slot], or null when the slot is full. */
    fun firstFreePosition(slot: EquipmentSlot): Int? =
        positionsOf(slot).indexOfFirst { it == null }.takeIf { it >= 0 }

    /**
     * Picks the position to write to when an item is dropped on [slot]: the
     * first free one, else position 0 when the slot holds a single item,
     * else null.
     */
    fun positionFor(slot: EquipmentSlot): Int? =
        firstFreePosition(slot) ?: 0.takeIf { slot.capacity == 1 }

    /**
     * Writes [item] at [position], or at the slot's [firstFreePosition] when
     * [position] is null. Returns the loadout unchanged if the position does
     * not fit the item's slot, or if there is nowhere to put it.
     */
    fun equip(item: EquipmentItem, position: Int?): BuildLoadout {
        val slot = item.slot
        // An explicit position wins even when occupied, so the item there is replaced. A null
        // position on a full slot leaves the loadout unchanged.
        val target = position ?: firstFreePosition(slot) ?: return this
        // Rejects negative or too-large explicit positions.
        if (target !in 0 until slot.capacity) return this
        val updated = positionsOf(slot).toMutableList()
        updated[target] = item
        // Map plus replaces only this slot's entry, stored at full capacity.
        return copy(items = items + (slot to updated))
    }

    /** Empties [position]. */
    fun unequip(slot: EquipmentSlot, position: Int): BuildLoadout {
        // Out-of-range positions leave the loadout unchanged.
        if (position !in 0 until slot.capacity) return this
        val updated = positionsOf(slot).toMutableList()
        updated[position] = null
        return copy(items = items + (slot to updated))
    }

    companion object {
        val empty = BuildLoadout()
    }
}
