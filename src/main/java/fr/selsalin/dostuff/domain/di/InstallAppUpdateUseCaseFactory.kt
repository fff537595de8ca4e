/*
 * Builds an InstallAppUpdateUseCase for Koin by resolving the AppUpdateRepository from the scope
 * given at creation time.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.AppUpdateRepository
import fr.selsalin.dostuff.domain.usecase.about.InstallAppUpdateUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class InstallAppUpdateUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * The ParametersHolder is ignored, so parameters supplied at injection never reach the use case.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = InstallAppUpdateUseCase(scope.get<AppUpdateRepository>(AppUpdateRepository::class,
      null, null))
}
