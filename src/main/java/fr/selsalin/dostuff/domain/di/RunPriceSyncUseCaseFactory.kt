/*
 * Assembles a RunPriceSyncUseCase for Koin from four scope lookups: the preferences, price status
 * and realtime repositories, plus a SynchronizePricesUseCase.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.repository.PriceStatusRepository
import fr.selsalin.dostuff.domain.repository.RealtimeRepository
import fr.selsalin.dostuff.domain.usecase.prices.RunPriceSyncUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SynchronizePricesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class RunPriceSyncUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * The SynchronizePricesUseCase is itself resolved through Koin, so a definition for it must be
   * reachable from this scope. The named arguments are resolved in the order they are written, and
   * the first failed lookup stops construction.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = RunPriceSyncUseCase(
    preferences = scope.get<PreferencesRepository>(PreferencesRepository::class, null, null),
    synchronize = scope.get<SynchronizePricesUseCase>(SynchronizePricesUseCase::class,
        null, null),
    status = scope.get<PriceStatusRepository>(PriceStatusRepository::class, null,
        null),
    realtime = scope.get<RealtimeRepository>(RealtimeRepository::class, null, null),
  )
}
