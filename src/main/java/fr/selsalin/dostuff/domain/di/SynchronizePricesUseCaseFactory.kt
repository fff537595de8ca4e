/*
 * Builds a SynchronizePricesUseCase for Koin from the price catalog, price service and price
 * status repositories and a Clock, all resolved from the given scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.repository.PriceCatalogRepository
import fr.selsalin.dostuff.domain.repository.PriceServiceRepository
import fr.selsalin.dostuff.domain.repository.PriceStatusRepository
import fr.selsalin.dostuff.domain.usecase.prices.SynchronizePricesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SynchronizePricesUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  /**
   * The Clock comes from the container rather than being created here, so whichever Clock binding
   * is registered becomes the use case's clock argument.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any = SynchronizePricesUseCase(catalog
      = scope.get<PriceCatalogRepository>(PriceCatalogRepository::class, null, null),
      service = scope.get<PriceServiceRepository>(PriceServiceRepository::class, null,
      null),
      status = scope.get<PriceStatusRepository>(PriceStatusRepository::class, null,
      null), clock = scope.get<Clock>(Clock::class, null, null))
}
