package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.prices.ObserveStartupServiceUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Assemble [ObserveStartupServiceUseCase] en lui injectant le dépôt du service de démarrage.
 */
class ObserveStartupServiceUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    /**
     * The startup service repository is found by type each time a new instance is built.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        ObserveStartupServiceUseCase(repository = scope.get())
}
