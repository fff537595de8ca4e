/*
 * Gives Koin a definition for ComputeCraftPlanUseCase, where each invoke call constructs a new
 * instance without resolving anything from the scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.craft.ComputeCraftPlanUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class ComputeCraftPlanUseCaseFactory : Function2<Scope, ParametersHolder, ComputeCraftPlanUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): ComputeCraftPlanUseCase =
      ComputeCraftPlanUseCase()
}
