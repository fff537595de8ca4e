/*
 * Rewrites a pet item's effects to their values at a given level, then derives natural totals from
 * the rewritten item.
 */
package fr.selsalin.dostuff.domain.model.build

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.ItemEffect

object PetLevels {

    /**
     * Effects with no progression entry stay unchanged; the others become one fixed value with
     * their maximum cleared.
     */
    fun effectsAt(item: EquipmentItem, level: Int, progression: PetProgression): List<ItemEffect> =
        item.effects.map { effect ->
            progression.valueAt(effect.effectId, level)?.let { effect.copy(minimum = it, maximum = null) } ?: effect
        }

    fun of(item: EquipmentItem, level: Int, progression: PetProgression, templates: Map<Int, EffectTemplate>): Map<Int, Int> =
        ItemNaturals.of(item.copy(effects = effectsAt(item, level, progression)), templates)
}
