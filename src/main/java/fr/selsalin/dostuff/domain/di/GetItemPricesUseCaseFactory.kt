/*
 * Builds the item price use case for Koin, pulling its catalogue from the resolving scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.prices.GetItemPricesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Assemble [GetItemPricesUseCase] en injectant son catalogue de prix. */
class GetItemPricesUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    /**
     * Each call looks up the catalogue again, and the parameters are ignored.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any = GetItemPricesUseCase(
        catalog = scope.get(),
    )
}
