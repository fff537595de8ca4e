/*
 * Holds a named, versioned set of CP-SAT solver parameters and turns it into new CpSolver
 * instances, choosing the presolve and inprocessing flags by whether the model is forged. The init
 * block rejects bad values at construction, so newSolver copies fields without further checks.
 */
package fr.selsalin.dostuff.data.optimize

import com.google.ortools.sat.CpSolver

internal data class CpSatSolverConfiguration(
    private val id: String,
    private val version: Int,
    private val workers: Int,
    private val fullSubsolvers: Int = workers,
    private val probingLevel: Int = 0,
    private val modelPresolveWithoutForge: Boolean = false,
    private val modelPresolveWithForge: Boolean = true,
    private val satInprocessingWithoutForge: Boolean = false,
    private val satInprocessingWithForge: Boolean = true,
    private val randomSeed: Int? = null,
    private val linearizationLevel: Int? = null,
) {
    init {
        // Example: "production" and "fast-2" pass, while "Fast", "a--b" or "a-" fail.
        require(ID_PATTERN.matches(id)) {
            "A solver configuration id must be lowercase kebab-case: $id"
        }
        require(version > 0)
        require(workers > 0)
        // Zero is allowed, and the default equals workers, so workers 8 gives 8 full subsolvers.
        require(fullSubsolvers in 0..workers)
        require(probingLevel >= 0)
        require(linearizationLevel == null || linearizationLevel >= 0)
    }

    /**
     * Builds a solver with these parameters; [forged] selects which presolve and
     * inprocessing flags apply. Seed and linearization level are set only when given.
     */
    fun newSolver(forged: Boolean): CpSolver = CpSolver().apply {
        // Each call configures a new CpSolver, so parameters set here never carry over between
        // solves.
        parameters.numWorkers = workers
        parameters.numFullSubsolvers = fullSubsolvers
        parameters.cpModelProbingLevel = probingLevel
        parameters.useSatInprocessing =
            if (forged) satInprocessingWithForge else satInprocessingWithoutForge
        parameters.cpModelPresolve =
            if (forged) modelPresolveWithForge else modelPresolveWithoutForge
        randomSeed?.let { parameters.randomSeed = it }
        linearizationLevel?.let { parameters.linearizationLevel = it }
    }

    private companion object {
        val ID_PATTERN = Regex("[a-z0-9]+(?:-[a-z0-9]+)*")
    }
}
