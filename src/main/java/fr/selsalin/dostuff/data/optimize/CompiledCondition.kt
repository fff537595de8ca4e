/*
 * A closed tree of compiled conditions: All and Any nest child conditions, while the other cases
 * are leaves holding a characteristic comparison, an item id, a set id or a link maximum.
 */
package fr.selsalin.dostuff.data.optimize

import fr.selsalin.dostuff.domain.model.ConditionComparison

sealed interface CompiledCondition {
    /**
     * Holds a comparison of the characteristic with characteristicId against value.
     */
    data class Stat(
        val characteristicId: Int,
        val comparison: ConditionComparison,
        val value: Int,
    ) : CompiledCondition

    data class All(val children: List<CompiledCondition>) : CompiledCondition
    data class Any(val children: List<CompiledCondition>) : CompiledCondition
    data class NotWearing(val itemId: Int) : CompiledCondition
    data class OnlySet(val setId: Int) : CompiledCondition
    data class SetLinkCap(val maximumLinks: Int) : CompiledCondition
}
