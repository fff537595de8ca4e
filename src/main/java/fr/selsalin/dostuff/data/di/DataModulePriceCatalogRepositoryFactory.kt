/*
 * Koin definition lambda that builds a PriceCatalogRepositoryImpl on the scope's DofusDatabase and
 * DispatcherProvider; caller parameters are unused, and both lookups must be registered.
 */
package fr.selsalin.dostuff.data.di

import fr.selsalin.dostuff.data.database.DofusDatabase
import fr.selsalin.dostuff.data.prices.PriceCatalogRepositoryImpl
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val priceCatalogRepositoryFactory: Scope.(ParametersHolder) -> PriceCatalogRepositoryImpl = {
    PriceCatalogRepositoryImpl(get<DofusDatabase>(), get<DispatcherProvider>())
}
