/*
 * Names the production configuration, version 1, with caller-chosen worker count.
 */
package fr.selsalin.dostuff.data.optimize

internal object CpSatSolverConfigurations {
    fun production(workers: Int): CpSatSolverConfiguration = CpSatSolverConfiguration(
        id = "production", version = 1, workers = workers,
    )
}
