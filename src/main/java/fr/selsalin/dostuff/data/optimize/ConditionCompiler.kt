package fr.selsalin.dostuff.data.optimize

import fr.selsalin.dostuff.domain.model.ConditionComparison
import fr.selsalin.dostuff.domain.model.ConditionOperand
import fr.selsalin.dostuff.domain.model.EquipCondition
import fr.selsalin.dostuff.domain.model.build.CharacterClass

/**
 * Folds an equip-condition tree into a [CompiledCondition] tree for one build.
 *
 * [fold] describes the whole tree's outcome, and [combine] reduces each list to the absorbing
 * constant, a single survivor, or a rebuilt node. [atom] is the only place a requirement becomes
 * an outcome.
 *
 * Conditions that cannot be decided here take an assumed value. The outcome is tagged when
 * [assumeExternal] is set and the opposite assumption would have folded differently.
 */
internal object ConditionCompiler {

    /**
     * Folds under the chosen external assumption and, for tagging, the opposite one. A null
     * condition is satisfied and has no tree.
     */
    fun compile(
        condition: EquipCondition?,
        level: Int,
        characterClass: CharacterClass,
        assumeExternal: Boolean,
    ): CompiledOutcome {
        if (condition == null) return CompiledOutcome(condition = null, isWearable = true, usesAssumption = false)
        val assumed = fold(condition, level, characterClass, externalValue = true)
        // With assumeExternal false, codes this compiler cannot decide fold as false.
        val chosen = if (assumeExternal) assumed else fold(condition, level, characterClass, externalValue = false)
        val other = fold(condition, level, characterClass, externalValue = !assumeExternal)
        // A live tree still counts as successful. Only a constant false outcome fails.
        return CompiledOutcome(
            condition = (chosen as? Fold.Node)?.tree,
            isWearable = chosen != Fold.Constant(false),
            usesAssumption = assumeExternal && chosen != other,
        )
    }

    /**
     * The outcome of one subtree: a decided constant, or a live tree.
     */
    private sealed interface Fold {
        /**
         * Compared structurally, so `== Fold.Constant(x)` matches any constant holding x.
         */
        data class Constant(private val value: Boolean) : Fold
        data class Node(val tree: CompiledCondition) : Fold
    }

    private fun fold(
        condition: EquipCondition,
        level: Int,
        characterClass: CharacterClass,
        externalValue: Boolean,
    ): Fold = when (condition) {
        is EquipCondition.All -> combine(
            condition.children.map { fold(it, level, characterClass, externalValue) },
            absorbing = false,
        ) { CompiledCondition.All(it) }
        is EquipCondition.Any -> combine(
            condition.children.map { fold(it, level, characterClass, externalValue) },
            absorbing = true,
        ) { CompiledCondition.Any(it) }
        is EquipCondition.Requirement -> atom(condition.operand, level, characterClass, externalValue)
    }

    /**
     * Reduce one child list. One absorbing outcome decides the whole reduction — `and` with a
     * false child is false, `or` with a true child is true. [rebuild] runs only once at least two
     * clauses survive.
     */
    private fun combine(
        parts: List<Fold>,
        absorbing: Boolean,
        rebuild: (List<CompiledCondition>) -> CompiledCondition,
    ): Fold {
        // For All, absorbing is false, so All[true, false, Stat] is false outright. For Any, one
        // true child decides it.
        if (parts.any { it == Fold.Constant(absorbing) }) return Fold.Constant(absorbing)
        val open = parts.filterIsInstance<Fold.Node>()
        return when {
            // Every child was a neutral constant, or there were no children: All yields true and
            // Any yields false.
            open.isEmpty() -> Fold.Constant(!absorbing)
            // A lone survivor replaces its parent, so All[true, Stat] becomes just Stat.
            open.size == 1 -> open.single()
            else -> Fold.Node(rebuild(open.map { it.tree }))
        }
    }

    private fun atom(
        operand: ConditionOperand,
        level: Int,
        characterClass: CharacterClass,
        externalValue: Boolean,
    ): Fold = when (operand) {
        is ConditionOperand.OnCharacteristic ->
            Fold.Node(CompiledCondition.Stat(operand.characteristicId, operand.comparison, operand.value))
        is ConditionOperand.Opaque -> opaque(operand, level, characterClass, externalValue)
    }

    /**
     * Interprets the opaque condition codes that are understood. Anything else keeps
     * [externalValue] as a constant.
     */
    private fun opaque(
        operand: ConditionOperand.Opaque,
        level: Int,
        characterClass: CharacterClass,
        externalValue: Boolean,
    ): Fold {
        // Null for non-numeric values, which sends PG, PL, Pk, PO and OS to the fallback branch.
        val number = operand.rawValue.toIntOrNull()
        // Branches are tried top to bottom. Pairs not matched below, such as `Pk > n`, keep
        // externalValue.
        return when {
            // `BI 1` never holds, `BI 0` always does.
            operand.code == "BI" && operand.rawValue == "1" -> Fold.Constant(false)
            // BI checks only the value and ignores the comparison. Any other BI value keeps
            // externalValue.
            operand.code == "BI" && operand.rawValue == "0" -> Fold.Constant(true)
            // Breed check against the character's class.
            operand.code == "PG" && number != null -> Fold.Constant(
                when (operand.comparison) {
                    // Only EQUAL and NOT_EQUAL decide a breed check. Other comparisons keep
                    // externalValue.
                    ConditionComparison.EQUAL -> characterClass.breedId == number
                    ConditionComparison.NOT_EQUAL -> characterClass.breedId != number
                    else -> externalValue
                },
            )
            // Level check.
            operand.code == "PL" && number != null -> Fold.Constant(
                when (operand.comparison) {
                    ConditionComparison.EQUAL -> level == number
                    ConditionComparison.NOT_EQUAL -> level != number
                    // The comparisons are strict, so level 200 fails `PL < 200`.
                    ConditionComparison.LESS_THAN -> level < number
                    ConditionComparison.GREATER_THAN -> level > number
                    else -> externalValue
                },
            )
            // `Pk < n` becomes a cap of n - 1.
            operand.code == "Pk" && operand.comparison == ConditionComparison.LESS_THAN && number != null ->
                Fold.Node(CompiledCondition.SetLinkCap(number - 1))
            // Always treated as unsatisfied.
            operand.code == "PN" ||
                operand.code == "PX" -> Fold.Constant(false)
            // `PO != n`: the given item must not be worn.
            operand.code == "PO" && operand.comparison == ConditionComparison.NOT_EQUAL &&
                number != null -> Fold.Node(CompiledCondition.NotWearing(number))
            // `OS = n`: only the given set.
            operand.code == "OS" && operand.comparison == ConditionComparison.EQUAL &&
                number != null -> Fold.Node(CompiledCondition.OnlySet(number))
            else -> Fold.Constant(externalValue)
        }
    }
}
