package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.domain.model.optimize.OptimizationUpdate
import kotlinx.coroutines.flow.Flow

/** Drives best-character search as a cold flow; cancelling the collector tears the search down. */
interface OptimizerRepository {

    /**
     * Nothing runs until collected. Each new collection starts a fresh search.
     */
    fun optimize(request: OptimizationRequest): Flow<OptimizationUpdate>
}
