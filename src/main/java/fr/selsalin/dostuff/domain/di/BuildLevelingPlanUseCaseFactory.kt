/*
 * Gives Koin a definition for BuildLevelingPlanUseCase, where each invoke call constructs a new
 * instance without resolving anything from the scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.jobxp.BuildLevelingPlanUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class BuildLevelingPlanUseCaseFactory : Function2<Scope, ParametersHolder, BuildLevelingPlanUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): BuildLevelingPlanUseCase =
      BuildLevelingPlanUseCase()
}
