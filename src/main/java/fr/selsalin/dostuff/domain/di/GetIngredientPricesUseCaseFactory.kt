/*
 * Builds the ingredient price use case for Koin, with a catalogue resolved from the scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.jobxp.GetIngredientPricesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Assemble [GetIngredientPricesUseCase] en injectant son catalogue de prix. */
class GetIngredientPricesUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    /**
     * Koin infers the requested type from the constructor parameter, and resolution throws if no
     * definition matches.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any = GetIngredientPricesUseCase(
        catalog = scope.get(),
    )
}
