package fr.selsalin.dostuff.domain.model

/**
 * Parsed condition operand.
 */
sealed interface ConditionOperand {
    /**
     * A condition on a modelled characteristic, compared against an integer value.
     */
    data class OnCharacteristic(val characteristicId: Int, val comparison: ConditionComparison, val value: Int) : ConditionOperand
    /** A condition whose subject isn't modelled, kept with its raw value. */
    data class Opaque(val code: String, val comparison: ConditionComparison, val rawValue: String) : ConditionOperand
}
