package fr.selsalin.dostuff.domain.model.build

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EquipmentItem

/**
 * The order items are listed in, nothing more.
 *
 * Ordering by what the item gives on the characteristics the player cares about puts the most useful
 * items at the top. This is presentation only.
 */
object ItemOrdering {
    /**
     * [items] in display order: what they give on [thresholds] first, then level descending, then
     * name, so the order is stable.
     *
     * No thresholds means every item scores zero, and then the order is level, then name.
     */
    fun forPicker(
        items: List<EquipmentItem>,
        thresholds: Set<Int>,
        templates: Map<Int, EffectTemplate>,
    ): List<EquipmentItem> {
        if (items.isEmpty()) return items
        val scored = if (thresholds.isEmpty()) {
            items.map { it to 0 }
        } else {
            items.map { item ->
                val naturals = ItemNaturals.of(item, templates)
                // Characteristics the item does not roll count as zero. With thresholds {a, b}, an
                // item rolling only a at 40 scores 40.
                item to thresholds.sumOf { naturals[it] ?: 0 }
            }
        }
        // sortedWith is stable, so items equal on score, level and name keep their input order.
        return scored
            .sortedWith(
                compareByDescending<Pair<EquipmentItem, Int>> { it.second }
                    .thenByDescending { it.first.level }
                    .thenBy { it.first.name },
            )
            .map { it.first }
    }
}
