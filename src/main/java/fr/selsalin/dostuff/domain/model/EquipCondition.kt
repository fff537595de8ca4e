/*
 * Requirement is the only leaf; All and Any each nest a list of child conditions.
 */
package fr.selsalin.dostuff.domain.model

/** Arbre booléen des conditions d'équipement. */
sealed interface EquipCondition {
    data class All(val children: List<EquipCondition>) : EquipCondition

    data class Any(val children: List<EquipCondition>) : EquipCondition

    data class Requirement(val operand: ConditionOperand) : EquipCondition
}
