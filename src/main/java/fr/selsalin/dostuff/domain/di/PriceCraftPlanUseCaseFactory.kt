/*
 * Gives Koin a definition for PriceCraftPlanUseCase, where each invoke call constructs a new
 * instance without resolving anything from the scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.craft.PriceCraftPlanUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class PriceCraftPlanUseCaseFactory : Function2<Scope, ParametersHolder, PriceCraftPlanUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): PriceCraftPlanUseCase =
      PriceCraftPlanUseCase()
}
