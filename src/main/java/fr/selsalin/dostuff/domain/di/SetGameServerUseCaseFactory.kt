/*
 * Creates a SetGameServerUseCase for Koin, passing the scope's PreferencesRepository as its
 * repository argument.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.prices.SetGameServerUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SetGameServerUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * Parameters from the injection site are not forwarded to the use case.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = SetGameServerUseCase(repository
      = scope.get<PreferencesRepository>(PreferencesRepository::class, null, null))
}
