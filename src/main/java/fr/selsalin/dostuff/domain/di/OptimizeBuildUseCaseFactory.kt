/*
 * Creates an OptimizeBuildUseCase for Koin and wires in the OptimizerRepository resolved from the
 * scope at call time.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.OptimizerRepository
import fr.selsalin.dostuff.domain.usecase.optimize.OptimizeBuildUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [OptimizeBuildUseCase]. */
class OptimizeBuildUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    val repository = factory.get<OptimizerRepository>()
    // Every invoke returns a new use case; the Koin registration decides whether the result is
    // cached.
    return OptimizeBuildUseCase(repository)
  }
}
