package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.prices.ObservePriceStatusUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Assemble [ObservePriceStatusUseCase] en lui injectant le dépôt de statut des prix. */
class ObservePriceStatusUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    /**
     * The result is typed Any, so the caller must cast it back to the use case.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        ObservePriceStatusUseCase(repository = scope.get())
}
