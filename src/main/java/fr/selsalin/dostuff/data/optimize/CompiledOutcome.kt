/*
 * Holds an optional compiled condition alongside flags for wearability and for assumption use.
 */
package fr.selsalin.dostuff.data.optimize

data class CompiledOutcome(
    val condition: CompiledCondition?,
    val isWearable: Boolean,
    val usesAssumption: Boolean,
)
