package fr.selsalin.dostuff.domain.model.build

import fr.selsalin.dostuff.domain.model.EquipmentItem

/**
 * An equipment rule broken by a loadout.
 */
sealed interface EquipmentRuleViolation {

    /**
     * [wornCount] copies of [item] are worn, where at most [maximum] are allowed.
     */
    data class TooManyCopies(
        val item: EquipmentItem,
        val wornCount: Int,
        val maximum: Int,
    ) : EquipmentRuleViolation

    /**
     * More than one prysmaradite worn.
     */
    data class TooManyPrysmaradites(val wornCount: Int) : EquipmentRuleViolation
}
