package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.prices.ObserveItemPriceUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Assemble [ObserveItemPriceUseCase] en injectant son dépôt de préférences et son catalogue de
 * prix.
 */
class ObserveItemPriceUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    /**
     * These are the same two dependencies as the catalogue-updates factory, and each is looked up
     * by its constructor parameter type.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        ObserveItemPriceUseCase(
            preferences = scope.get(),
            catalog = scope.get(),
        )
}
