package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.jobxp.ObserveCatalogueUpdatesUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Assemble [ObserveCatalogueUpdatesUseCase] en injectant son dépôt de préférences et son catalogue
 * de prix.
 */
class ObserveCatalogueUpdatesUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    /**
     * Both dependencies are found by their parameter types, and if either one is missing from the
     * scope, Koin throws.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        ObserveCatalogueUpdatesUseCase(
            preferences = scope.get(),
            catalog = scope.get(),
        )
}
