/*
 * Creates a SetPriceSyncUseCase for Koin, supplying the scope's PreferencesRepository as the
 * repository argument.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.prices.SetPriceSyncUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SetPriceSyncUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * Resolution uses the default, unqualified binding and no injection parameters.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = SetPriceSyncUseCase(repository
      = scope.get<PreferencesRepository>(PreferencesRepository::class, null, null))
}
