package fr.selsalin.dostuff.domain.model.build

import androidx.compose.runtime.internal.StabilityInferred
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot

/**
 * The equipment rules a loadout must follow.
 */
@StabilityInferred(parameters = 1)
object EquipmentRules {

    /**
     * The largest number of copies of [item] which may be worn together: two for a ring
     * outside any set, one otherwise.
     */
    fun maximumCopiesOf(item: EquipmentItem): Int =
        if (item.slot == EquipmentSlot.RING && item.setId == null) 2 else 1

    /**
     * Whether [item] is a prysmaradite, judged by its type name.
     */
    fun isPrysmaradite(item: EquipmentItem): Boolean = item.typeName == "Prysmaradite"

    /**
     * The violations of [loadout], listed under every position involved in them.
     * Positions without a violation are absent from the map.
     */
    fun violationsByPosition(loadout: BuildLoadout): Map<LoadoutPosition, List<EquipmentRuleViolation>> {
        // An empty loadout yields an empty map.
        val occupied = loadout.occupied
        val found = mutableMapOf<LoadoutPosition, MutableList<EquipmentRuleViolation>>()

        // Copies of the same item, grouped by item id
        occupied.groupBy { (_, item) -> item.id }.values.forEach { copies ->
            val item = copies.first().second
            // All copies share the same id, so the first copy decides the maximum for the group.
            val maximum = maximumCopiesOf(item)
            if (copies.size > maximum) {
                val violation = EquipmentRuleViolation.TooManyCopies(
                    item, wornCount = copies.size, maximum = maximum,
                )
                // One violation instance is shared by every position of that item, so each copy's
                // position reports the same count.
                copies.forEach { (position, _) -> found.getOrPut(position) { mutableListOf() } += violation }
            }
        }

        // At most one prysmaradite may be worn
        val prysmarades = occupied.filter { (_, item) -> isPrysmaradite(item) }
        // An item can be listed both here and as a copy violation under the same position.
        if (prysmarades.size > 1) {
            val violation = EquipmentRuleViolation.TooManyPrysmaradites(prysmarades.size)
            prysmarades.forEach { (position, _) -> found.getOrPut(position) { mutableListOf() } += violation }
        }

        // Copied into read-only lists so callers cannot grow the working lists.
        return found.mapValues { (_, violations) -> violations.toList() }
    }
}
