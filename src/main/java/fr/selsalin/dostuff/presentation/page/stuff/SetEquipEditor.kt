package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition

/**
 * The set-equip dialog's state. Additions to the selection go through [wearable], which caps each
 * [EquipmentSlot] at [EquipmentSlot.capacity].
 */
@Immutable
data class SetEquipEditor(
    val set: EquipmentSet,
    val items: List<EquipmentItem>,
    val selected: Set<Int>,
    /** The build being authored, or null. */
    val draft: BuildDefinition? = null,
    /** The replacements still to ask about, one at a time. */
    val queue: List<EquipmentItem> = emptyList(),
    /** The replacement currently asked about, or null. */
    val asking: EquipmentItem? = null,
    /** The position marked for [asking]. */
    val chosenPosition: Int = 0,
) {
    /** [selected] with [itemId] toggled; an added id is pushed through the [wearable] cap. */
    fun toggling(itemId: Int, worn: Set<Int>): SetEquipEditor =
        if (itemId in selected) {
            // Removing a part only frees room, so the slot cap never needs checking here.
            copy(selected = selected - itemId)
        } else {
            copy(selected = wearable(selected + itemId, worn, itemId))
        }

    /** [selected] clamped to what fits in each slot. */
    fun clamped(worn: Set<Int>): SetEquipEditor = copy(selected = wearable(selected, worn, null))

    /**
     * The ids of [wanted] that fit their slot, once the [worn] parts have taken their room, in
     * [items] order. [priority] (the part just tapped) is offered first.
     */
    private fun wearable(
        wanted: Set<Int>,
        worn: Set<Int>,
        priority: Int?,
    ): Set<Int> {
        // Counts the places each slot already uses for worn parts; worn ids missing from items
        // take no room.
        val taken = items.filter { it.id in worn }.groupingBy { it.slot }.eachCount()
        // Room can go negative when worn parts exceed capacity: capacity 2 with 3 worn gives -1,
        // so nothing more is kept for that slot.
        val room = EquipmentSlot.entries.associateWith { it.capacity - (taken[it] ?: 0) }.toMutableMap()
        val kept = LinkedHashSet<Int>()

        fun offer(part: EquipmentItem) {
            // Also stops the priority part from being counted twice when the loop below reaches it
            // again.
            if (part.id !in wanted || part.id in kept) return
            val left = room[part.slot] ?: return
            if (left <= 0) return
            room[part.slot] = left - 1
            kept += part.id
        }

        // Offered before the loop so the tapped part takes the last free place ahead of parts
        // earlier in items order.
        priority?.let { id -> items.firstOrNull { it.id == id }?.let(::offer) }
        items.forEach(::offer)
        // Wanted ids absent from items are dropped.
        return kept
    }
}
