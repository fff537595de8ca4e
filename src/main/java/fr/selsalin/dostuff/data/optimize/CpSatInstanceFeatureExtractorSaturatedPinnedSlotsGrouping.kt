/*
 * Exposes loadout positions as a Kotlin Grouping keyed by equipment slot, so stdlib aggregations
 * such as eachCount tally positions per slot.
 */
package fr.selsalin.dostuff.data.optimize

import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition

internal class CpSatInstanceFeatureExtractorSaturatedPinnedSlotsGrouping(
    private val source: Iterable<LoadoutPosition>,
) : Grouping<LoadoutPosition, EquipmentSlot> {

    /**
     * A fresh iterator per call lets the grouping be aggregated repeatedly.
     */
    override fun sourceIterator(): Iterator<LoadoutPosition> = source.iterator()

    override fun keyOf(element: LoadoutPosition): EquipmentSlot = element.slot
}
