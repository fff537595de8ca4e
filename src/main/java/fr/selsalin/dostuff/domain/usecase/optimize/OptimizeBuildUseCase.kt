package fr.selsalin.dostuff.domain.usecase.optimize

import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.domain.model.optimize.OptimizationUpdate
import fr.selsalin.dostuff.domain.repository.OptimizerRepository

import kotlinx.coroutines.flow.Flow

/**
 * Runs one optimization search.
 *
 * Delegates to the repository, which is where the search actually happens. Updates arrive as a
 * flow.
 */
class OptimizeBuildUseCase(private val repository: OptimizerRepository) {

    /**
     * Not suspending: the repository's flow is returned as is, and this call collects nothing
     * itself.
     */
    operator fun invoke(request: OptimizationRequest): Flow<OptimizationUpdate> =
        repository.optimize(request)
}
