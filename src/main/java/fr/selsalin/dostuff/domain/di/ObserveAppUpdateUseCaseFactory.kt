/*
 * Hands Koin a new ObserveAppUpdateUseCase backed by the AppUpdateRepository resolved from the
 * supplied scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.AppUpdateRepository
import fr.selsalin.dostuff.domain.usecase.about.ObserveAppUpdateUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class ObserveAppUpdateUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * Because the qualifier is null, qualified AppUpdateRepository bindings are not considered here.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = ObserveAppUpdateUseCase(scope.get<AppUpdateRepository>(AppUpdateRepository::class,
      null, null))
}
