package fr.selsalin.dostuff.domain.model.build

import fr.selsalin.dostuff.domain.model.ConditionComparison
import fr.selsalin.dostuff.domain.model.ConditionOperand
import fr.selsalin.dostuff.domain.model.EquipCondition

/**
 * Evaluates an equip-condition tree: an [EquipCondition.All] holds when all
 * its children hold, an [EquipCondition.Any] when any child does, and an
 * [EquipCondition.Requirement] when its operand holds. A characteristic
 * operand compares the character's value of that characteristic; an opaque
 * operand holds, except for `Pk`, the set-link check evaluated with [linksOf].
 */
object ConditionCheck {

    /**
     * Whether the character satisfies [condition]. [values] is the character's
     * value per characteristic; [setPieces] is the equipped-piece count per
     * set, read for the set-link (`Pk`) check. A null condition is satisfied.
     */
    fun isSatisfied(
        condition: EquipCondition?,
        values: Map<Int, Int>,
        setPieces: Map<Int, Int>,
    ): Boolean = when (condition) {
        // An absent condition places no requirement, so it is always satisfied.
        null -> true
        is EquipCondition.Requirement -> holds(condition.operand, values, setPieces)
        is EquipCondition.All -> condition.children.all { isSatisfied(it, values, setPieces) }
        is EquipCondition.Any -> condition.children.any { isSatisfied(it, values, setPieces) }
    }

    private fun holds(
        operand: ConditionOperand,
        values: Map<Int, Int>,
        setPieces: Map<Int, Int>,
    ): Boolean = when (operand) {
        is ConditionOperand.OnCharacteristic -> {
            // A characteristic missing from values counts as 0, so `LESS_THAN 5` holds for it and
            // `GREATER_THAN 0` fails.
            val value = values[operand.characteristicId] ?: 0
            when (operand.comparison) {
                ConditionComparison.LESS_THAN -> value < operand.value
                ConditionComparison.GREATER_THAN -> value > operand.value
                ConditionComparison.EQUAL -> value == operand.value
                ConditionComparison.NOT_EQUAL -> value != operand.value
                // MATCHES ignores the value and always holds.
                ConditionComparison.MATCHES -> true
            }
        }
        is ConditionOperand.Opaque -> holdsOpaque(operand, setPieces)
    }

    /**
     * The one opaque check evaluated here: `Pk<N` holds while the equipped
     * sets offer fewer than N links. Every other opaque operand, and a `Pk`
     * with another comparison or a non-numeric value, holds.
     */
    private fun holdsOpaque(
        operand: ConditionOperand.Opaque,
        setPieces: Map<Int, Int>,
    ): Boolean {
        // Any opaque code other than `Pk` is not checked and holds.
        if (operand.code != "Pk") return true
        if (operand.comparison != ConditionComparison.LESS_THAN) return true
        // A non-numeric threshold cannot be compared, so the check holds.
        val threshold = operand.rawValue.toIntOrNull() ?: return true
        // For example, sets with 3 and 1 pieces give 2 + 0 = 2 links, so `Pk<3` holds and `Pk<2`
        // fails.
        return linksOf(setPieces) < threshold
    }

    /**
     * The links the [setPieces] counts offer: `max(0, pieces - 1)` summed
     * over the sets.
     */
    fun linksOf(setPieces: Map<Int, Int>): Int = setPieces.values.sumOf { (it - 1).coerceAtLeast(0) }

    /**
     * The requirement operands of [condition] that are not satisfied, in
     * source order ([values] is the character's per-characteristic values,
     * [setPieces] the set-piece counts). Empty when [condition] is null or
     * satisfied; for an unsatisfied `All` or `Any` the unmet operands of each
     * child.
     */
    fun unmet(
        condition: EquipCondition?,
        values: Map<Int, Int>,
        setPieces: Map<Int, Int>,
    ): List<ConditionOperand> {
        // Checking satisfaction first means a satisfied `Any` reports nothing, even when some of
        // its children fail.
        if (condition == null || isSatisfied(condition, values, setPieces)) return emptyList()
        // Under an unsatisfied `All`, satisfied children add nothing through the recursive check.
        // Under an unsatisfied `Any`, every child fails, so all of them are listed.
        return when (condition) {
            is EquipCondition.Requirement -> listOf(condition.operand)
            is EquipCondition.All -> condition.children.flatMap { unmet(it, values, setPieces) }
            is EquipCondition.Any -> condition.children.flatMap { unmet(it, values, setPieces) }
        }
    }
}
