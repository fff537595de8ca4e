/*
 * Creates a DownloadAppUpdateUseCase each time Koin invokes it, wiring in the AppUpdateRepository
 * resolved from the calling scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.AppUpdateRepository
import fr.selsalin.dostuff.domain.usecase.about.DownloadAppUpdateUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class DownloadAppUpdateUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * Returns Any to fit the Function2 signature that Koin definitions use, and the parameters play
   * no part.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = DownloadAppUpdateUseCase(scope.get<AppUpdateRepository>(AppUpdateRepository::class,
      null, null))
}
