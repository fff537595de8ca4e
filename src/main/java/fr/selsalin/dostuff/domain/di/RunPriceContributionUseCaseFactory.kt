package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.prices.RunPriceContributionUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Assemble [RunPriceContributionUseCase] en injectant les préférences, la capture de paquets, le
 * service de prix, le dépôt des noms d'objets, le dépôt de statut et l'horloge.
 */
class RunPriceContributionUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    /**
     * There are six lookups by parameter type, the clock included, and if any is unregistered,
     * Koin throws before the constructor runs, so no partial instance exists.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        RunPriceContributionUseCase(
            preferences = scope.get(),
            capture = scope.get(),
            service = scope.get(),
            names = scope.get(),
            status = scope.get(),
            clock = scope.get(),
        )
}
