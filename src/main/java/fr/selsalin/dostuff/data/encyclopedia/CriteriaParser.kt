/*
 * Turns a `criteria` string into an EquipCondition tree by recursive descent. parse trims the
 * input and hands it to a Cursor, whose parseDisjunction, parseConjunction, parseFactor and
 * parseOperand call one another in grammar order and share one mutable position. Any failure at
 * any level propagates up as null, so a single bad operand rejects the whole expression. Because
 * conjunctions are parsed inside disjunctions, '&' binds tighter than '|'.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.domain.model.ConditionComparison
import fr.selsalin.dostuff.domain.model.ConditionOperand
import fr.selsalin.dostuff.domain.model.EquipCondition

/**
 * Parses the compact `criteria` DSL into a structured [EquipCondition], or `null` when the
 * expression is malformed.
 *
 * Grammar:
 * ```
 * disjunction := conjunction ('|' conjunction)*
 * conjunction := factor ('&' factor)*
 * factor      := '(' disjunction ')' | operand
 * operand     := CODE OP VALUE                   // CODE = letters; OP ∈ { = > < ~ ! }
 * ```
 * An operand whose code maps to a known characteristic and whose value is an integer becomes
 * [ConditionOperand.OnCharacteristic]; every other operand is preserved as
 * [ConditionOperand.Opaque].
 */
object CriteriaParser {

    /** Characteristic code → characteristic keyword. */
    private val KEYWORD_BY_CODE = mapOf(
        "CS" to "strength",
        "CV" to "vitality",
        "CW" to "wisdom",
        "CC" to "chance",
        "CA" to "agility",
        "CI" to "intelligence",
        "CP" to "actionPoints",
        "CM" to "movementPoints",
    )

    /** Characters that end an operand value. */
    private val SEPARATORS = charArrayOf('&', '|', '(', ')')

    /**
     * @param expression the raw `criteria` string.
     * @param characteristicIdsByKeyword maps a characteristic keyword (e.g. `"strength"`) to its id.
     */
    fun parse(expression: String, characteristicIdsByKeyword: Map<String, Int>): EquipCondition? {
        if (expression.isBlank()) return null
        val cursor = Cursor(expression.trim())
        val condition = cursor.parseDisjunction(characteristicIdsByKeyword) ?: return null
        // A successful parse that stops early, such as on a stray ')' in "CS>5)", still leaves
        // text unconsumed, so it is rejected.
        return if (cursor.atEnd) condition else null
    }

    private class Cursor(private val input: String) {
        private var pos = 0
        /**
         * Every index into input is guarded by this check, so reading past the end returns null
         * instead of throwing.
         */
        val atEnd: Boolean get() = pos >= input.length

        fun parseDisjunction(characteristics: Map<String, Int>): EquipCondition? {
            val branches = mutableListOf<EquipCondition>()
            // If the first branch fails, the whole disjunction fails at once; there is no
            // backtracking.
            parseConjunction(characteristics)?.let(branches::add) ?: return null
            while (!atEnd && input[pos] == '|') {
                pos++
                parseConjunction(characteristics)?.let(branches::add) ?: return null
            }
            // A lone branch is returned unwrapped, so "CS>5" yields a bare Requirement rather than
            // an Any holding one element.
            return if (branches.size == 1) branches[0] else EquipCondition.Any(branches)
        }

        private fun parseConjunction(characteristics: Map<String, Int>): EquipCondition? {
            val terms = mutableListOf<EquipCondition>()
            parseFactor(characteristics)?.let(terms::add) ?: return null
            while (!atEnd && input[pos] == '&') {
                pos++
                parseFactor(characteristics)?.let(terms::add) ?: return null
            }
            // As in parseDisjunction, a single term is not wrapped in All.
            return if (terms.size == 1) terms[0] else EquipCondition.All(terms)
        }

        private fun parseFactor(characteristics: Map<String, Int>): EquipCondition? {
            if (atEnd) return null
            if (input[pos] == '(') {
                pos++
                val inner = parseDisjunction(characteristics) ?: return null
                // An unclosed group such as "(CS>5" reaches the end here and fails.
                if (atEnd || input[pos] != ')') return null
                pos++
                return inner
            }
            return parseOperand(characteristics)
        }

        private fun parseOperand(characteristics: Map<String, Int>): EquipCondition? {
            val codeStart = pos
            // The code is letters only, so "C1=2" gives code "C", and then '1' is not an operator.
            // A space before the operator fails the same way.
            while (!atEnd && input[pos].isLetter()) pos++
            val code = input.substring(codeStart, pos)
            if (code.isEmpty() || atEnd) return null

            val comparison = when (input[pos]) {
                '=' -> ConditionComparison.EQUAL
                '>' -> ConditionComparison.GREATER_THAN
                '<' -> ConditionComparison.LESS_THAN
                '~' -> ConditionComparison.MATCHES
                '!' -> ConditionComparison.NOT_EQUAL
                else -> return null
            }
            pos++

            val valueStart = pos
            // The value runs up to the next separator or the end, so it may hold spaces or
            // operator characters. "CS>5 &CA<3" gives the value "5 ", which is not an integer.
            while (!atEnd && input[pos] !in SEPARATORS) pos++
            val rawValue = input.substring(valueStart, pos)
            if (rawValue.isEmpty()) return null

            val keyword = KEYWORD_BY_CODE[code]
            // The code must map to a keyword and that keyword must map to an id. A failure at
            // either step gives null.
            val characteristicId = keyword?.let(characteristics::get)
            val number = rawValue.toIntOrNull()
            // With strength mapped to 10, "CS>100" becomes OnCharacteristic(10, GREATER_THAN,
            // 100). "CS>abc" or an unknown code is kept as Opaque with its raw text.
            val operand = if (characteristicId != null && number != null) {
                ConditionOperand.OnCharacteristic(characteristicId, comparison, number)
            } else {
                ConditionOperand.Opaque(code, comparison, rawValue)
            }
            return EquipCondition.Requirement(operand)
        }
    }
}
