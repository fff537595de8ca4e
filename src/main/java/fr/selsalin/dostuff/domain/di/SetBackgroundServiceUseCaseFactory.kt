/*
 * Builds a SetBackgroundServiceUseCase for Koin, passing the scope's PreferencesRepository as
 * preferences and its StartupServiceRepository as startup.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.repository.StartupServiceRepository
import fr.selsalin.dostuff.domain.usecase.prices.SetBackgroundServiceUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SetBackgroundServiceUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * Both lookups use null qualifiers, so if either type has no definition, resolution fails before
   * the use case is built.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = SetBackgroundServiceUseCase(preferences
      = scope.get<PreferencesRepository>(PreferencesRepository::class, null, null),
      startup = scope.get<StartupServiceRepository>(StartupServiceRepository::class,
      null, null))
}
