/*
 * Holds the settings a calculator run starts from: objective weighting and strategy, allocation
 * mode, action and movement point minimums, substitutes, forge policy and solver resources. The
 * companion gives one ready default set and the integer ranges for threads, points and memory, but
 * nothing here checks a value against those ranges.
 */
package fr.selsalin.dostuff.domain.model

import fr.selsalin.dostuff.domain.model.optimize.AllocationMode
import fr.selsalin.dostuff.domain.model.optimize.ForgePolicy
import fr.selsalin.dostuff.domain.model.optimize.ForgeTieBreak
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeighting

data class CalculatorDefaults(
    val objectiveWeighting: ObjectiveWeighting,
    val strategy: ObjectiveStrategy,
    val allocationMode: AllocationMode,
    val assumeExternalSatisfied: Boolean,
    val minimumActionPoints: Int,
    val minimumMovementPoints: Int,
    val allowSubstitutes: Boolean = true,
    val forge: ForgePolicy = ForgePolicy(tieBreak = ForgeTieBreak.MOST_STATISTICS),
    val solverThreads: Int,
    val solverMemoryMebibytes: Int = 0,
) {
    companion object {
        /**
         * Each default sits inside its companion range: 8 threads in 1..32, 12 action points in
         * 0..14, 6 movement points in 0..8.
         */
        val default = CalculatorDefaults(
            objectiveWeighting = ObjectiveWeighting.FORGE_SOFTENED,
            strategy = ObjectiveStrategy.WEIGHTED,
            allocationMode = AllocationMode.OPTIMIZED,
            assumeExternalSatisfied = true,
            minimumActionPoints = 12,
            minimumMovementPoints = 6,
            allowSubstitutes = true,
            forge = ForgePolicy(tieBreak = ForgeTieBreak.MOST_STATISTICS),
            solverThreads = 8,
            solverMemoryMebibytes = 0,
        )

        val solverThreadRange = 1..32
        val actionPointRange = 0..14
        val movementPointRange = 0..8
        /**
         * The upper bound 1 shl 20 works out to 1048576 mebibytes, and the default of 0 sits at
         * the lower end.
         */
        val solverMemoryRange = 0..(1 shl 20)
    }
}
