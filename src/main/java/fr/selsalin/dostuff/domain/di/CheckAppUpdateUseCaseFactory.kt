/*
 * Builds a CheckAppUpdateUseCase for Koin from the AppUpdateRepository found in the given scope,
 * ignoring any passed parameters.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.AppUpdateRepository
import fr.selsalin.dostuff.domain.usecase.about.CheckAppUpdateUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class CheckAppUpdateUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * The null qualifier and null parameters select the unqualified AppUpdateRepository binding.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = CheckAppUpdateUseCase(scope.get<AppUpdateRepository>(AppUpdateRepository::class,
      null, null))
}
