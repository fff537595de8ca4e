/*
 * Koin definition lambda that creates a PriceStatusRepositoryImpl with no dependencies, ignoring
 * both scope and parameters.
 */
package fr.selsalin.dostuff.data.di

import fr.selsalin.dostuff.data.prices.PriceStatusRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val priceStatusRepositoryFactory: Scope.(ParametersHolder) -> PriceStatusRepositoryImpl = {
    PriceStatusRepositoryImpl()
}
