package fr.selsalin.dostuff.domain.model.build

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.ItemEffect

/**
 * What a piece of equipment rolls at best, by characteristic.
 */
object ItemNaturals {
    /**
     * The characteristic an effect grants, when it grants one.
     *
     * The effect's own characteristic is preferred and the template's is a fallback.
     */
    fun characteristicOf(effect: ItemEffect, templates: Map<Int, EffectTemplate>): Int? = effect
        .characteristicId
        .takeIf { it > 0 }
        ?: templates[effect.effectId]?.characteristicId?.takeIf { it > 0 }

    /**
     * Every characteristic this item rolls, keyed by characteristic id, with the best values of all
     * effects granting the same characteristic summed.
     */
    fun of(item: EquipmentItem, templates: Map<Int, EffectTemplate>): Map<Int, Int> {
        val result = mutableMapOf<Int, Int>()
        for (effect in item.effects) {
            // An effect is skipped when neither it nor its template names a characteristic id
            // above zero.
            val id = characteristicOf(effect, templates) ?: continue
            // Effects granting the same characteristic add up: best values 30 and 20 give 50.
            result[id] = (result[id] ?: 0) + effect.bestValue
        }
        return result
    }
}
