/*
 * Builds a DismissAppUpdateUseCase for Koin, taking its only dependency, the AppUpdateRepository,
 * from the given scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.AppUpdateRepository
import fr.selsalin.dostuff.domain.usecase.about.DismissAppUpdateUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class DismissAppUpdateUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * The lookup fails if Koin has no unqualified AppUpdateRepository definition reachable from this
   * scope.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = DismissAppUpdateUseCase(scope.get<AppUpdateRepository>(AppUpdateRepository::class,
      null, null))
}
