package fr.selsalin.dostuff.domain.model.build

import fr.selsalin.dostuff.domain.model.EquipmentItem

/**
 * One equipped item's standing: which lines to fix on it, what they cost, and whether any of it is
 * worth doing at all.
 *
 * [isFixed] is carried rather than inferred: an empty [lines] alone does not say whether the item
 * can be improved.
 */
data class ItemGap(
    val position: LoadoutPosition,
    val item: EquipmentItem,
    /** The lines that are worth rerolling. */
    val lines: List<GapLine>,
    /** True when the item has nothing left to gain. */
    val isFixed: Boolean,
    /** The item's level, when known. */
    val level: Int? = null,
    val maximumLevel: Int? = null,
) {
    /** The item's total weight across its lines. */
    val weightHundredths: Int get() = lines.sumOf { it.weightHundredths }
}
