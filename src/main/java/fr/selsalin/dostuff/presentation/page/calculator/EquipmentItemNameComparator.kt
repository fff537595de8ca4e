/*
 * Orders equipment items by the natural ordering of their names, as a reusable Comparator.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.EquipmentItem

/** Orders equipment items by name. */
class EquipmentItemNameComparator : Comparator<EquipmentItem> {
    /**
     * Items with equal names compare as zero, so the sort decides their relative order.
     */
    override fun compare(a: EquipmentItem, b: EquipmentItem): Int = compareValues(a.name, b.name)
}
