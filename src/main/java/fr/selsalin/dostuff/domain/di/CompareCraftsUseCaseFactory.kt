/*
 * Gives Koin a definition for CompareCraftsUseCase, where each invoke call constructs a new
 * instance without resolving anything from the scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.craftprofit.CompareCraftsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class CompareCraftsUseCaseFactory : Function2<Scope, ParametersHolder, CompareCraftsUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): CompareCraftsUseCase =
      CompareCraftsUseCase()
}
