package fr.selsalin.dostuff.domain.model

/** Comparison operators appearing in conditions. */
enum class ConditionComparison {
    /**
     * Used by both operand kinds, whether they hold integer or raw string values.
     */
    LESS_THAN, GREATER_THAN, EQUAL, NOT_EQUAL, MATCHES
}
