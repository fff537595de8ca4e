/*
 * Creates a SetPriceContributionUseCase for Koin, with the PreferencesRepository resolved from the
 * given scope as its repository.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.usecase.prices.SetPriceContributionUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SetPriceContributionUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * Nothing from the ParametersHolder is used, and the result is returned typed as Any.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = SetPriceContributionUseCase(repository
      = scope.get<PreferencesRepository>(PreferencesRepository::class, null, null))
}
